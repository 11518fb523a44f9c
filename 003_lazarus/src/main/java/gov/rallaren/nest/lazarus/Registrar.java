package gov.rallaren.nest.lazarus;

import java.util.Collection;

/**
 * This interface registers the relationship between Token streams and their
 * associated {@link InternalProcessInstance}s.
 */
public interface Registrar
                          extends
                          InstanceLookup {

    /**
     * Register a new <code>Process</code>.
     * 
     * @param definition
     *            The thread safe <code>Process</code> definition to register.
     * 
     */
    public void addProcessDefinition(final ProcessDefinition definition);

    /**
     * This method clears any <code>DataObjects</code> that have been cached
     * during the most recent token processing.
     * 
     * @param token
     *            The {@link Token} associated with current token processing.
     */
    public void clearCachedDataObjects(Token token);

    /**
     * Creates and registers a <code>DataObject</code>.
     * 
     * @param objectId
     *            The identity associated with the item during the current
     *            token processing.
     * 
     * @param definitionId
     *            The identity of the <code>DataObject</code> being created.
     * 
     * @return The created <code>DataObject</code>.
     */
    public DataObject createDataCollection(final String objectId,
                                           final String definitionId);

    /**
     * Creates and registers a <code>DataObject</code>.
     * 
     * @param objectId
     *            The identity associated with the <code>DataObject</code>
     *            item during the current token processing.
     * 
     * @param definitionId
     *            The identity of the <code>DataObject</code> being created.
     * 
     * @return The created <code>DataObject</code>.
     */
    public DataObject createDataObject(final String objectId,
                                       final String definitionId);

    /**
     * Returns the {@link InternalProcessInstance} containing the supplied
     * {@link Activity} {@link Token}.
     * 
     * @param token
     *            The {@link Token} in the requested
     *            {@link InternalProcessInstance}.
     * 
     * @return The {@link InternalProcessInstance} containing the supplied
     *         {@link Activity} {@link Token} whose deployment is not deleted
     */
    public InternalProcessInstance getProcessInstance(final Token token);

    /**
     * This method handles and otherwise unhandled {@link Throwable} thrown
     * during the current token processing.
     * 
     * @param activityId
     *            The identity of the activity in which it was thrown.
     * 
     * @param token
     *            The {@link Token} associated with current token processing.
     * 
     * @param throwable
     *            The {@link Throwable} to handle.
     * 
     * @return if the throwable when handled handled.
     */
    public boolean handleThrowable(String activityId,
                                   Token token,
                                   Throwable throwable);

    /**
     * Register a collection of new Token streams with an existing
     * {@link InternalProcessInstance}.
     * 
     * @param tokens
     *            The new Token streams.
     * @param parent
     *            The Token stream associated with the
     *            {@link InternalProcessInstance} that is to receive the new
     *            Token.
     * @throws TerminatedInstanceException
     *             if the <code>ProcessInstance</code> of the parent has
     *             already been terminated.
     */
    public void register(final Collection<? extends Token> tokens,
                         final Token parent)
                                            throws TerminatedInstanceException;

    /**
     * Register a new Token stream with a new {@link InternalProcessInstance}.
     * 
     * @param label
     *            The label of the new {@link InternalProcessInstance}.
     * @param token
     *            The new Token stream.
     * @return The {@link InternalProcessInstance} associated with the Token.
     * @throws TerminatedInstanceException
     *             if the <code>ProcessInstance</code> of the parent has
     *             already been terminated.
     */
    public InternalProcessInstance register(final String label,
                                            final Token token)
                                                              throws TerminatedInstanceException;

    /**
     * Register a new Token stream with a new {@link InternalProcessInstance}
     * being a call to a per-{@link Lazarus} <code>Process</code> object.
     * 
     * @param token
     *            The new Token stream.
     * @param outerToken
     *            The {@link Token} of the associated parent
     *            {@link InternalProcessInstance}.
     * @param processDefinition
     *            The definition of the called <code>Process</code> object.
     * @return The {@link InternalProcessInstance} associated with the Token.
     * @throws TerminatedInstanceException
     *             if the <code>ProcessInstance</code> of the parent has
     *             already been terminated.
     */
    public InternalProcessInstance registerNested(final Token token,
                                                  final Token outerToken,
                                                  final ProcessDefinition processDefinition)
                                                                                             throws TerminatedInstanceException;

    /**
     * Register a recovered Token stream with a new
     * {@link InternalProcessInstance}.
     * 
     * @param token
     *            The new Token stream.
     * @return The {@link InternalProcessInstance} associated with the Token.
     * @throws TerminatedInstanceException
     *             if the <code>ProcessInstance</code> of the parent has
     *             already been terminated.
     * @throws NoSuchInstanceException
     *             if the <code>InternalProcessInstance</code> of the target
     *             token can not be found.
     */
    public InternalProcessInstance registerRecovered(final Token token)
                                                                        throws NoSuchInstanceException,
                                                                        TerminatedInstanceException;

    /**
     * Set the active <code>Process</code>.
     * 
     * @param definition
     *            The thread safe <code>Process</code> definition to register.
     */
    public void setProcessDefinition(final ProcessDefinition definition);

    /**
     * Remove a new {@link Token} stream front the collection maintained by the
     * {@link Registrar}.
     * 
     * @param token
     *            The {@link Token} to remove.
     */
    public void unregister(final Token token);

    /**
     * This interface defines the features that an object that contains
     * information to proceed with the continuation of a deferred
     * <code>Process</code> object has to implement.
     *
     */
    interface DeferredExecution {

        /**
         * Return the {@link CorrelationKey}.
         * 
         * @return the {@link CorrelationKey}.
         */
        public CorrelationKey getKey();

        /**
         * Return the {@link Token}.
         * 
         * @return the {@link Token}.
         */
        public Token getToken();

        /**
         * Proceeds with the continuation of the deferred <code>Process</code>
         * object.
         * 
         * @param value
         *            The value of the executing <code>Process</code> object.
         */
        public void proceed(final Object value);
    }
}
