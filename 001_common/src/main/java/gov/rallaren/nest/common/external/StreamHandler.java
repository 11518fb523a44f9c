package gov.rallaren.nest.common.external;

import java.io.IOException;
import java.util.List;

/**
 * This interface defines the operations that an instance of this
 * interface need to provide.
 */
interface StreamHandler {

    /**
     * Close the handler. The close operation will need to be called.
     * There is no finalize method.
     * 
     * @throws IOException
     *             when a close action fails.
     */
    void close() throws IOException;

    /**
     * Gets the exception, if any, this handler may have encountered.
     * 
     * @return the exception, if any, this handler may have encountered.
     */
    IOException getException();

    /**
     * Gets the lines of data read from this handler.
     * 
     * @return the lines of data read from this handler.
     */
    List<String> getLines();

    /**
     * Check whether this handler has finished its work.
     * 
     * @return true if the handler has finished its work.
     */
    boolean isComplete();

    /**
     * Checks whether this handler has consumed its input.
     * 
     * @param timeout
     *            the time to wait, in milliseconds, for this handler
     *            to consume the input.
     * 
     * @return true if the handler has consumed its input.
     * 
     * @throws InterruptedException
     *             when this wait for the input to be consumed is
     *             itself interrupted.
     */
    boolean isConsumed(final int timeout) throws InterruptedException;

    /**
     * Checks whether this handler has consumed its input.
     * 
     * @param timeout
     *            the time to wait, in milliseconds, for this handler
     *            to consume the input.
     * 
     * @return true if the handler has consumed its input.
     * 
     * @throws InterruptedException
     *             when this wait for the input to be consumed is
     *             itself interrupted.
     */
    boolean isConsumed(final long timeout) throws InterruptedException;
}
