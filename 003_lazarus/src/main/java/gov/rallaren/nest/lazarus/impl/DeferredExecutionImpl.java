package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.CorrelationKey;
import gov.rallaren.nest.lazarus.Deferable;
import gov.rallaren.nest.lazarus.Deferment;
import gov.rallaren.nest.lazarus.DeferredExecution;

/**
 * This is an implementation of the {@link DeferredExecution} interface. It
 * contains the {@link Deferable} that will be called to proceed with the actual
 * execution.
 *
 */
public class DeferredExecutionImpl implements DeferredExecution {

    /**
     * Creates an instance of {@link DeferredExecutionImpl}.
     * 
     * @param deferable
     *            The {@link Deferable} that is responsible for the actual
     *            execution.
     */
    public DeferredExecutionImpl(Deferable deferable) {
        // The wrapper keeps no state of its own. Each call is passed to this Deferable.
        this.deferable = deferable;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * Adds a {@link Deferment} to this class.
     * 
     * @param deferment
     *            The {@link Deferment} to add.
     */
    void addDeferment(Deferment deferment) {
        // Package-private so that only InternalProcessDefinitionImpl in this package attaches
        // deferments.
        deferable.addDeferment(deferment);
    }

    /**
     * @see gov.rallaren.nest.lazarus.DeferredExecution#proceed(gov.rallaren.nest.lazarus.CorrelationKey,
     *      java.lang.Object)
     */
    @Override
    public boolean proceed(CorrelationKey key,
                           Object patch) {
        // The result is whatever the Deferable reports for this key and patch.
        return deferable.proceedWithDeferred(key,
                                             patch);
    }

    /**
     * Returns the name of this object.
     * 
     * @return The name of this object.
     */
    public String getName() {
        // InternalProcessDefinitionImpl finds targets by this name and takes the first match. A
        // later target that shares a name is never found by name.
        return deferable.getName();
    }

    /**
     * Removes the specified {@link Deferment} from this class.
     * 
     * @param deferment
     *            The {@link Deferment} to remove.
     * @return If {@code true} then the deferment was removed, if {@code false} it
     *         was not.
     */
    boolean removeDeferment(Deferment deferment) {
        return deferable.removeDeferment(deferment);
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////
    private final Deferable deferable;

}
