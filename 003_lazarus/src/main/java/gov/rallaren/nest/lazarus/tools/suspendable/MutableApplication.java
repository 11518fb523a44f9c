package gov.rallaren.nest.lazarus.tools.suspendable;

/**
 * This interface defines a mutable suspendable application.
 *
 */
public interface MutableApplication
    extends Application {

    /**
     * Sets the suspension state.
     * 
     * @param suspend
     *            if true then the application is intended to be suspended
     */
    void setSuspended(boolean suspend);
}
