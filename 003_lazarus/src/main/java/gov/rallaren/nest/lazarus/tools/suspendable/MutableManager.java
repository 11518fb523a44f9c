package gov.rallaren.nest.lazarus.tools.suspendable;

/**
 * This interface defines an ExecutionManager that can be suspended and resumed.
 *
 */
public interface MutableManager
    extends Manager {

    /**
     * Sets the suspended state. Processing on this ExecutionManager is
     * suspended between the time, if any, that this method is called with true
     * and between it being called with false.
     * 
     * @param suspend
     *            if true then processing is suspended
     */
    void setSuspended(boolean suspend);
}
