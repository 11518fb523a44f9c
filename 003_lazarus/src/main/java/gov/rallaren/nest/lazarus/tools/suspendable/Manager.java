package gov.rallaren.nest.lazarus.tools.suspendable;

import gov.rallaren.nest.lazarus.ExecutionManager;

/**
 * This is the interface for an ExecutionManager that can be suspended.
 *
 */
public interface Manager
    extends ExecutionManager {

    /**
     * Returns true if this manager is suspended or one of its hierarchical
     * supers is suspended.
     * 
     * @return true if this manager is suspended or one of its hierarchical
     *         supers is suspended
     */
    boolean isSuspended();
}
