package gov.rallaren.nest.lazarus.tools.suspendable;

/**
 * This interface defines a suspendable application. It can be suspended and if
 * suspended it can be resumed.
 *
 */
public interface Application {

    /**
     * Returns true if the application is suspended.
     * 
     * @return true if the application is suspended
     */
    boolean isSuspended();

    /**
     * Waits while the application is suspended.
     * 
     * @throws InterruptedException
     *             if the waiting thread is interrupted
     */
    void waitWhileSuspended() throws InterruptedException;
}
