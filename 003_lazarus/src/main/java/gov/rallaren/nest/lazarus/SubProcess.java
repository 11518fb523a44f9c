package gov.rallaren.nest.lazarus;

import gov.rallaren.nest.lazarus.impl.DeferredExecutionImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link Activity.ActivityDefinition} is responsible for controlling the
 * execution of a sub-process. It's job is to start the sub-process and then
 * wait for the instance to complete and when it does then proceed the
 * execution of the enclosing activity.
 * 
 *
 */
public class SubProcess
    implements
        Activity.ActivityDefinition {

    /**
     * This class is used to identify individual instances of the sub-process.
     */
    class SubProcessKey
        implements
        CorrelationKey {

        /**
         * The key holds the ProcessInstance itself, and matches compares by identity, so each
         * started sub-process instance has its own key.
         */
        SubProcessKey(ProcessInstance instance) {
            this.instance = instance;
        }

        /**
         * Returns {@code true} if and only if {@code rhs} is also a
         * {@link SubProcessKey} that refers to the same {@link ProcessInstance}
         * as {@code this}. Always returns {@code false} in any other case.
         * 
         * @see gov.rallaren.nest.lazarus.CorrelationKey#matches(gov.rallaren.nest.lazarus.CorrelationKey)
         */
        @Override
        public boolean matches(CorrelationKey rhs) {
            // Identity rather than equals is used, so two distinct instances never match even if
            // they compare equal.
            if (rhs instanceof SubProcessKey) {
                return instance == ((SubProcessKey) rhs).instance;
            }
            return false;
        }

        /**
         * Keys are equal exactly when they match, so the pending keys of distinct instances stay
         * apart even when the instances' hash codes are equal.
         */
        @Override
        public boolean equals(Object rhs) {
            return rhs instanceof SubProcessKey && matches((SubProcessKey) rhs);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(instance);
        }

        // /////////////////////////////
        // Instance Members
        // /////////////////////////////
        private ProcessInstance instance;

    }

    // /////////////////////////////
    // Constructors
    // /////////////////////////////

    /**
     * Creates an instance of {@link SubProcess}.
     * 
     * @param manager
     *            The {@link ProcessManager} of the sub-process.
     * @param dataInputAssociations
     *            A {@link Map} containing the {@link DataInputAssociation}s that
     *            represent the declared {@link DataInput}s.
     */
    public SubProcess(final ProcessManager manager,
                      Map<String, DataInputAssociation> dataInputAssociations) {
        this.dataInputAssociations = dataInputAssociations;
        // The error message implies getStart gives null unless the sub-process has exactly one
        // Start. Rejecting it here means execute never has to test start for null.
        start = manager.getStart();
        if (null == start) {
            throw new IllegalArgumentException("Sub-Processes must only have one and only one Start object");
        }
        // Every completion of an instance of this sub-process is fed into correlateKey with no
        // execution. That is one of the two halves of the rendezvous in correlateKey.
        manager.addCompletion(new Completion() {

            @Override
            public void completed(ProcessInstance instance) {
                correlateKey(new SubProcessKey(instance),
                             null);
            }
        });
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * Correlates the provided {@link SubProcessKey}. If it has not been seen
     * before then the fact is recorded, otherwise the {@link Token}'s execution
     * is proceeded.
     * 
     * @param key
     *            The {@link SubProcessKey} to correlate.
     * @param execution
     *            The {@link DeferredExecution} that can be used to proceed the
     *            execution.
     */
    void correlateKey(SubProcessKey key,
                      DeferredExecution execution) {
        // Two events must meet for each sub-process instance: its completion (execution null) and
        // the deferral of the enclosing activity (execution non-null). They may arrive in either
        // order. The first one is stored and the second one triggers proceed. Holding the lock
        // over the check and the put stops both arrivals from seeing the key as absent. proceed is
        // called while the lock is still held.
        synchronized (keys) {
            if (keys.containsKey(key)) {
                DeferredExecution savedTarget = keys.remove(key);
                // A null saved value means the completion arrived first, so the enclosing activity
                // proceeds through the execution just supplied.
                if (null == savedTarget) {
                    execution.proceed(key,
                                      null);
                }
                else {
                    savedTarget.proceed(key,
                                        null);
                }
            }
            else {
                keys.put(key,
                         execution);
            }
        }
    }

    // /////////////////////////////
    // ActivityDefinition Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.Activity.ActivityDefinition#execute(gov.rallaren.nest.lazarus.Token)
     */
    @Override
    public void execute(Token token) throws DeferExecutionException {
        Map<String, Object> initialValues = new HashMap<String, Object>();
        if (null != dataInputAssociations) {
            // Initial values are keyed by the identities used in dataInputAssociations, and each
            // value is read against the enclosing Token.
            for (String identity : dataInputAssociations.keySet()) {
                initialValues.put(identity,
                                  dataInputAssociations.get(identity)
                                                       .getValue(token));
            }
        }
        ProcessInstance instance = start.start("sub-process",
                                               initialValues,
                                               null,
                                               token);
        // A null instance means there is nothing to wait for, so execute returns normally.
        if (null == instance) {
            // No instance to wait for, so the token proceeds in the normal way
            return;
        }
        // Throwing with the key defers the enclosing Token. The same key later reaches the
        // deferment added in setEnclosingActivity.
        throw new DeferExecutionException(new SubProcessKey(instance));
    }

    /**
     * @throws DeferExecutionException
     * @see gov.rallaren.nest.lazarus.Activity.ActivityDefinition#proceedAfterDeferment(gov.rallaren.nest.lazarus.Token,
     *      java.lang.Object)
     */
    @Override
    public void proceedAfterDeferment(Token token,
                                      Object content) throws DeferExecutionException {
        // Do nothing
    }

    /**
     * Called by the enclosing activity to inject itself into the host object.
     * 
     * @param activity
     *            The enclosing {@link Activity}.
     */
    public void setEnclosingActivity(final Activity activity) {
        activity.addDeferment(new Deferment() {

            @Override
            public void deferred(CorrelationKey key) {
                // The cast assumes every key deferred by the enclosing activity is a SubProcessKey
                // thrown from execute. Any other key type raises ClassCastException.
                correlateKey((SubProcessKey) key,
                             new DeferredExecutionImpl(activity));
            }
        });
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////

    private final Map<String, DataInputAssociation> dataInputAssociations;

    /**
     * Holds at most one side of each pending rendezvous. A null value records a completion that
     * arrived before its deferral.
     */
    private final Map<SubProcessKey, DeferredExecution> keys = new HashMap<SubProcessKey, DeferredExecution>();
    private final Start start;

}
