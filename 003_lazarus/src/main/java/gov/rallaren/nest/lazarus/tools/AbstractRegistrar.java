package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.InternalProcessInstance;
import gov.rallaren.nest.lazarus.NoSuchInstanceException;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.TerminatedInstanceException;
import gov.rallaren.nest.lazarus.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The abstract implementation of the {@link Registrar} interface.
 */
public abstract class AbstractRegistrar
    implements
    Registrar {

    /**
     * The implementation of the {@link ProcessInstance} interface as used by
     * this implementation the {@link Registrar} interface for process
     * instances.
     */
    protected static class ProcessInstanceImpl
        extends
        AbstractProcessInstance {

        final private String label;

        final private ProcessDefinition processDefinition;

        ProcessInstanceImpl(String label,
                            ProcessDefinition processDefinition) {
            this.label = label;
            this.processDefinition = processDefinition;
        }

        /**
         * {@inheritDoc}
         * 
         * @return {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return label;
        }

        /**
         * {@inheritDoc}
         * 
         * @return {@inheritDoc}
         */
        @Override
        protected ProcessDefinition getProcessDefinition() {
            return processDefinition;
        }

    }

    /**
     * Used for instances made by register and registerRecovered. Nested instances receive their
     * own definition.
     */
    private ProcessDefinition outermostProcessDefinition;

    final private boolean preserve;

    /**
     * Holds only labelled instances from register and registerRecovered. Nested instances get the
     * label "nested" but are never entered here.
     */
    final private Map<String, ProcessInstance> registeredLabels = new HashMap<>();

    /**
     * Maps each token to the nesting chain of its instance, innermost first. All tokens of one
     * instance share the same list object.
     */
    final private Map<Token, List<ProcessInstance>> registeredTokens = new HashMap<>();

    /**
     * The tokens still registered for each instance. When this list empties in unregister, the
     * instance is completed and its entry is dropped. The keys are also the set that
     * getActiveInstances scans.
     */
    final private Map<ProcessInstance, List<Token>> tokensInInstance = new HashMap<>();

    /**
     * The "normal" constructor for use with this class.
     * 
     * @param preserve
     *            whether terminated or abridged instances should be preserved.
     */
    protected AbstractRegistrar(boolean preserve) {
        this.preserve = preserve;
    }

    /**
     * Creates an instance of {@link InternalProcessInstance} to be returned by
     * this instance.
     * 
     * @param label
     *            the string to be used as a label for this newly created
     *            instance.
     * @param token
     *            the {@link Token} used in the creation of this instance.
     * @param processDefinition
     *            this {@link Registrar} instance'
     *            {@link ProcessDefinition}instance.
     * 
     * @return the newly created {@link InternalProcessInstance} instance.
     */
    abstract protected InternalProcessInstance createProcessInstance(String label,
                                                                     Token token,
                                                                     ProcessDefinition processDefinition);

    /**
     * Returns the registered {@link ProcessInstance} instances that have not
     * yet terminated.
     * 
     * @return the registered {@link ProcessInstance} instances that have not
     *         yet terminated.
     */
    public Collection<ProcessInstance> getActiveInstances() {
        // A new set is built on every call and reflects only the moment of the scan.
        Set<ProcessInstance> result = new HashSet<>();
        Set<ProcessInstance> instances;
        synchronized (this) {
            instances = new HashSet<>(tokensInInstance.keySet());
        }
        for (ProcessInstance instance : instances) {
            if (!instance.isTerminated()) {
                result.add(instance);
            }
        }
        return result;
    }

    /**
     * Returns the nesting {@link ProcessInstance} instances underwhich the
     * {@link ProcessInstance} corresponding to the supplied {@link Token}.
     * 
     * @param token
     *            the supplied {@link Token}.
     * 
     * @return the list of nesting {@link ProcessInstance} instances, innermost
     *         first.
     * 
     * @throws IllegalArgumentException
     *             If the supplied {@link Token} has not previously been
     *             registered, or if it has already been un-registered.
     *
     * @see {@link #getProcessInstance(String)}.
     */
    protected List<ProcessInstance> getNestedProcessInstances(Token token) {
        // Checked with containsKey so that an unknown token throws instead of returning null.
        if (!registeredTokens.containsKey(token)) {
            throw new IllegalArgumentException("Specifed token is not known to this Registrar.");
        }
        // Returns the stored list itself, which is shared with every other token of the same
        // instance.
        return registeredTokens.get(token);
    }

    /**
     * Returns the {@link ProcessInstance} instance with the supplied label.
     * 
     * @param label
     *            the supplied label.
     * 
     * @return the matching {@link ProcessInstance} instance or null if none can
     *         be found.
     *
     * @see {@link #getProcessInstance(Token)}.
     */
    @Override
    public ProcessInstance getProcessInstance(String label) {
        if (registeredLabels.containsKey(label)) {
            return registeredLabels.get(label);
        }
        return null;
    }

    /**
     * {@inheritDoc}.
     * 
     * The {@link InternalProcessInstance} instance corresponding to the
     * supplied {@link Token} is then returned by this method.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @return the innermost {@link InternalProcessInstance} instance
     *         registered for the supplied {@link Token}.
     * 
     * @throws IllegalArgumentException
     *             If the supplied {@link Token} is not registered.
     */
    @Override
    public InternalProcessInstance getProcessInstance(Token token) {
        List<ProcessInstance> nested = getNestedProcessInstances(token);
        // Index 0 is the innermost instance, because every chain is created with its own instance
        // first.
        return (InternalProcessInstance) nested.get(0);
    }

    /**
     * Returns the {@link InternalProcessInstance} instance which was under
     * construction when a shutdown occurred prior to process completion. The
     * information described by the supplied {@link Token} would have been
     * retrieved from persistence, and the recovered instance should be in the
     * most recent appropriate state.
     * 
     * @param token
     *            the supplied {@link Token}.
     * @param processDefinition
     *            This instance's {@link ProcessDefinition} instance.
     * 
     * @return the matching {@link InternalProcessInstance} instance or null if
     *         none can be found.
     * 
     * @see #registerRecovered(gov.rallaren.nest.lazarus.Token).
     */
    abstract protected InternalProcessInstance getRecoveredProcessInstance(Token token,
                                                                           ProcessDefinition processDefinition);

    /**
     * Returns the list of tokens mapping to the instance being returned.
     * 
     * @param instance
     *            the instance whose list of tokens identifying it is to be
     *            return.
     * 
     * @return the list of tokens identifying the supplied {@link ProcessInstance } instance.
     */
    protected List<Token> getTokensInInstance(ProcessInstance instance) {
        return tokensInInstance.get(instance);
    }

    /**
     * {@inheritDoc}.
     * 
     * @param activityId
     *            {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @param t
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean handleThrowable(String activityId,
                                   Token token,
                                   Throwable t) {
        // This throws IllegalArgumentException for a token that is not registered.
        InternalProcessInstance instance = getProcessInstance(token);
        if (null == instance) {
            return false;
        }
        // Called even if the instance has already terminated. In that case setAbridged returns
        // true and runs no callbacks.
        boolean preserveInstance = instance.setAbridged(activityId,
                                                        token,
                                                        t);
        // The subclass is notified on every path, including when the instance had already
        // terminated.
        instanceAbridged(instance);
        // The instance is kept only when an abridgment asked for it and this registrar was built
        // to preserve.
        return preserveInstance && preserve;
    }

    /**
     * This method is called once a {@link ProcessInstance} instance has been
     * abridged.
     * 
     * @param instance
     *            the supplied {@link ProcessInstance} instance.
     */
    protected abstract void instanceAbridged(ProcessInstance instance);

    /**
     * {@inheritDoc}.
     * 
     * @param tokens
     *            {@inheritDoc}.
     * 
     * @param proxy
     *            {@inheritDoc}.
     * 
     * @throws IllegalArgumentException
     *             The supplied proxy token is not registered.
     *
     * @throws TerminatedInstanceException
     *             {@inheritDoc}.
     */
    @Override
    synchronized public void register(Collection<? extends Token> tokens,
                                      Token proxy)
        throws TerminatedInstanceException {
        // The new tokens join the proxy's innermost instance and share its nesting chain.
        List<ProcessInstance> nested = getNestedProcessInstances(proxy);
        InternalProcessInstance instance = (InternalProcessInstance) nested.get(0);
        // The terminated check comes before any map is changed, so a rejected call leaves the
        // registrar untouched.
        if (instance.isTerminated()) {
            throw new TerminatedInstanceException(preserve);
        }
        for (Token token : tokens) {
            registeredTokens.put(token,
                                 nested);
        }
        // The new tokens are also appended here, so unregister will not complete the instance
        // until they too are released.
        getTokensInInstance(instance).addAll(tokens);
    }

    /**
     * {@inheritDoc}.
     * 
     * @param label
     *            {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @throws IllegalArgumentException
     *             The supplied label or token have already been registered.
     *
     * @throws TerminatedInstanceException
     *             The created instance has already terminated.
     */
    @Override
    synchronized public InternalProcessInstance register(String label,
                                                         Token token)
        throws TerminatedInstanceException {
        // A null label is allowed, may repeat, and is never stored.
        if (null != label && registeredLabels.containsKey(label)) {
            throw new IllegalArgumentException("Specifed label, \"" + label + "\" is already known to this Registrar.");
        }
        if (registeredTokens.containsKey(token)) {
            throw new IllegalArgumentException("Specifed token is already known to this Registrar.");
        }
        // The subclass may return an instance that is already known, for example one shared by
        // several tokens. The else branch below handles that case.
        InternalProcessInstance instance = createProcessInstance(label,
                                                                 token,
                                                                 outermostProcessDefinition);
        // The label is recorded before the terminated check, so it stays registered even when the
        // exception below is thrown.
        if (null != label) {
            registeredLabels.put(label,
                                 instance);
        }
        if (instance.isTerminated()) {
            throw new TerminatedInstanceException(preserve);
        }
        // This is the first token for a new instance, so it gets a new one-element chain.
        List<Token> tokens = tokensInInstance.get(instance);
        if (null == tokens) {
            List<Token> firstToken = new ArrayList<Token>(1);
            firstToken.add(token);
            tokensInInstance.put(instance,
                                 firstToken);

            List<ProcessInstance> nested = new ArrayList<ProcessInstance>(1);
            nested.add(instance);
            registeredTokens.put(token,
                                 nested);
        } else {
            // A further token for a known instance reuses the first token's chain, so all of its
            // tokens report the same nesting.
            tokens.add(token);
            registeredTokens.put(token,
                                 getNestedProcessInstances(tokens.get(0)));
        }
        return instance;
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @param outer
     *            {@inheritDoc}.
     * 
     * @param processDefinition
     *            the definition for the nested process.
     * 
     * @throws IllegalArgumentException
     *             The supplied outer token is not registered.
     *
     * @throws TerminatedInstanceException
     *             the enclosing instance has terminated, possibly
     *             asynchronously in another thread.
     * @return {@inheritDoc}.
     * 
     */
    @Override
    synchronized public InternalProcessInstance registerNested(Token token,
                                                               Token outer,
                                                               ProcessDefinition processDefinition)
        throws TerminatedInstanceException {
        List<ProcessInstance> outerNesting = getNestedProcessInstances(outer);
        // Only the innermost enclosing instance is checked for termination.
        if (outerNesting.get(0).isTerminated()) {
            throw new TerminatedInstanceException(preserve);
        }
        // Nested instances are labelled "nested" and never enter registeredLabels, so they cannot
        // be found by label.
        InternalProcessInstance instance = createProcessInstance("nested",
                                                                 token,
                                                                 processDefinition);
        // For example, an outer chain [B, A] gives [N, B, A] for the new instance N.
        List<ProcessInstance> nested = new ArrayList<>(1 + outerNesting.size());
        nested.add(instance);
        nested.addAll(outerNesting);
        registeredTokens.put(token,
                             nested);
        List<Token> tokens = new ArrayList<Token>(1);
        tokens.add(token);
        tokensInInstance.put(instance,
                             tokens);
        return instance;
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     *
     * @throws IllegalArgumentException
     *             The supplied token has already been registered.
     *
     * @throws NoSuchInstanceException
     *             {@inheritDoc}.
     * 
     * @throws TerminatedInstanceException
     *             {@inheritDoc}.
     * 
     * @see #getRecoveredProcessInstance(Token, ProcessDefinition).
     */
    @Override
    synchronized public InternalProcessInstance registerRecovered(Token token)
        throws NoSuchInstanceException,
               TerminatedInstanceException {
        if (registeredTokens.containsKey(token)) {
            throw new IllegalArgumentException("Specifed token is already known to this Registrar.");
        }
        InternalProcessInstance instance = getRecoveredProcessInstance(token,
                                                                       outermostProcessDefinition);
        if (null == instance) {
            throw new NoSuchInstanceException();
        }
        String label = instance.getLabel();
        // Unlike register, a label that is already taken is kept rather than rejected. The
        // recovered instance is then not reachable by that label.
        if (null != label && !registeredLabels.containsKey(label)) {
            registeredLabels.put(label,
                                 instance);
        }
        if (instance.isTerminated()) {
            throw new TerminatedInstanceException(preserve);
        }
        List<Token> tokens = tokensInInstance.get(instance);
        if (null == tokens) {
            List<Token> firstToken = new ArrayList<Token>(1);
            firstToken.add(token);
            tokensInInstance.put(instance,
                                 firstToken);

            List<ProcessInstance> nested = new ArrayList<ProcessInstance>(1);
            nested.add(instance);
            registeredTokens.put(token,
                                 nested);
        } else {
            tokens.add(token);
            registeredTokens.put(token,
                                 getNestedProcessInstances(tokens.get(0)));
        }
        return instance;
    }

    /**
     * {@inheritDoc}.
     * 
     * @param definition
     *            {@inheritDoc}.
     */
    @Override
    public void setProcessDefinition(ProcessDefinition definition) {
        outermostProcessDefinition = definition;
    }

    /**
     * This method is responsible for doing whatever clean up is appropriate for
     * when a token is un-registered for a {@link ProcessInstance} instance.
     * 
     * @param token
     *            The token being un-registered.
     * @param instance
     *            the scripted process's instance.
     * 
     */
    abstract protected void unregistered(Token token,
                                         ProcessInstance instance);

    /**
     * {@inheritDoc}
     * 
     * The instance is marked as completed iff all of the scripted process's
     * associated tokens have now been un-registered.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @throws IllegalStateException
     *             The supplied token is not currently registered.
     */
    @Override
    synchronized public void unregister(Token token) {
        // An unknown token gives IllegalStateException here, unlike the IllegalArgumentException
        // thrown by the lookups.
        if (!registeredTokens.containsKey(token)) {
            throw new IllegalStateException("Specifed token is not currently registered.");
        }
        List<ProcessInstance> nested = registeredTokens.remove(token);
        InternalProcessInstance instance = (InternalProcessInstance) nested.get(0);
        List<Token> tokens = tokensInInstance.get(instance);
        if (null != tokens) {
            tokens.remove(token);
            if (tokens.isEmpty()) {
                // Completion, and its callbacks, happen before the subclass hears of the token, so
                // unregistered sees a terminated instance.
                instance.setCompleted();
            }
        }
        unregistered(token,
                     instance);
        // The label and token entries are dropped only after the callback. During the callback the
        // instance can still be found by label, and getTokensInInstance returns an empty list.
        if (null != tokens && tokens.isEmpty()) {
            String label = instance.getLabel();
            if (null != label && instance == registeredLabels.get(label)) {
                registeredLabels.remove(label);
            }
            tokensInInstance.remove(instance);
        }
    }
}
