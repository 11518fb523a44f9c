package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.CorrelationKey;
import gov.rallaren.nest.lazarus.Deferment;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.Token;
import gov.rallaren.nest.lazarus.TokenHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a convenience implementation of the {@link TokenHandler} interface
 * intended for use by both class persistent implementations and non-persistent
 * implementations.
 * 
 * It provides a number of methods intended for use by the application in order
 * to reduce the work needed to track the state of tokens.
 */
public abstract class AbstractTokenHandler
    implements
    TokenHandler {

    /**
     * The application needs to implement the {@link State} interface in order
     * to allow the {@link AbstractTokenHandler} to track the current state. The
     * method within this interface definition are used place the {@link State}
     * instance into one of several internal {@link ValidState} values.
     */
    public interface State {

        /**
         * Returns whether this {@link State} instance is the accepted
         * {@link ValidState} value.
         * 
         * @return whether this {@link State} instance is the accepted
         *         {@link ValidState} value.
         */
        public boolean isAccepted();

        /**
         * Returns whether this {@link State} instance is the destroying
         * {@link ValidState} value.
         * 
         * @return whether this {@link State} instance is the destroying
         *         {@link ValidState} value.
         */
        public boolean isDestroying();

        /**
         * Returns whether this {@link State} instance is the ready
         * {@link ValidState} value.
         * 
         * @return whether this {@link State} instance is the ready
         *         {@link ValidState} value.
         */
        public boolean isReady();

        /**
         * Returns whether this {@link State} instance is the transferring
         * {@link ValidState} value.
         * 
         * @return whether this {@link State} instance is the transferring
         *         {@link ValidState} value.
         */
        public boolean isTransferring();

        /**
         * Sets the state of this object to be the accepted {@link ValidState}
         * value.
         */
        public void setAccepted();

        /**
         * Sets the state of this object to be the destroying {@link ValidState}
         * value.
         */
        public void setDestroying();

        /**
         * Sets the state of this object to be the ready {@link ValidState}
         * value.
         */
        public void setReady();

        /**
         * Sets the state of this object to be the transferring
         * {@link ValidState} value.
         */
        public void setTransferring();

        /**
         * Sets the state of this object to be the unused {@link ValidState}
         * value.
         * 
         * This implied that the some persistent store of this {@link State}
         * instance should be removed from that store.
         */
        public void setUnused();
    }

    /**
     * The list of possible states for an instance object being managed,
     */
    enum ValidState {
        /**
         * The state has not been defined.
         * <li>Note that its value is zero
         */
        UNDEFINED,

        /**
         * The object has been accepted.
         */
        ACCEPTED,

        /**
         * The object has completed its normal processing an can now be
         * considered a possible transfer.
         */
        READY,

        /**
         * The object is in the process of being transferred.
         */
        TRANSFERRING,

        /**
         * The object is in the process of being destroyed
         */
        DESTROYING;
    }

    /**
     * Only handlers made by createHandler are recorded here. createChild does not add to this
     * list.
     */
    final private Collection<AbstractTokenHandler> created = new ArrayList<>();

    final private List<Deferment> deferments = new ArrayList<>();

    /**
     * The deferred executions known to this handler.
     */
    final private List<Registrar.DeferredExecution> deferredExecutions = Collections.synchronizedList(new ArrayList<Registrar.DeferredExecution>());

    /**
     * The unique identity of this {@link TokenHandler} instance.
     */
    final private String identity;

    /**
     * The next numeric identity for createChild, counting 0, 1, 2 and so on for each handler.
     */
    private int nextChild;

    /**
     * The map of tokens to their current state.
     */
    final private Map<Token, State> states;

    /**
     * The normal constructor used for creating {@link AbstractTokenHandler}
     * instances. This creates a "root" handler that can have children added via
     * the {@link #generateHandler(String)} and {@link #generateHandler(int)}
     * methods.
     * 
     * @param identity
     *            the unique identity of this instance.
     */
    public AbstractTokenHandler(String identity) {
        this(identity,
             null);
    }

    /**
     * The normal constructor used by sub-classes when implementing the
     * {@link #generateHandler(String)} and {@link #generateHandler(int)}
     * methods.
     * 
     * @param identity
     *            the unique identity of this instance.
     * @param parent
     *            the handler that is the parent of this instance.
     */
    protected AbstractTokenHandler(String identity,
                                   AbstractTokenHandler parent) {
        if (null == parent) {
            this.identity = identity;
        } else {
            // The identity is the path from the root. A root "r" with child "3" gives "r/3", and
            // that child's child "0" gives "r/3/0".
            this.identity = parent.identity + "/" + identity;
        }
        // Called during construction, before the subclass's fields are assigned, so the comparator
        // must not depend on them. A non-null comparator also enables recover. Tokens are then
        // keyed by the comparator rather than by equals and hashCode.
        Comparator<Token> comparator = getComparator();
        if (null == comparator) {
            // Wrapped so that each single get, put or remove is atomic.
            states = Collections.synchronizedMap(new HashMap<Token, State>());
        } else {
            states = Collections.synchronizedMap(new TreeMap<Token, State>(comparator));
        }

    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param token
     *            {@inheritDoc}.
     */
    @Override
    public void accept(Token token) {
        // The lifecycle these methods enforce is as follows. accept and joinBegin give ACCEPTED,
        // and ready moves ACCEPTED to READY. createToken starts at READY. transferring moves READY
        // to TRANSFERRING, and initiateDestruction moves READY to DESTROYING. removeAccepted,
        // remove, removeExchanging and completeDestruction end in unused and drop the entry.
        State state = states.get(token);
        // Any existing state, whatever its value, rejects a second accept of the same token.
        if (null != state) {
            throw new IllegalStateException("Accepted token is already being handled by this object");
        }
        State createState = generateState(token);
        createState.setAccepted();
        states.put(token,
                   createState);
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param deferment
     *            {@inheritDoc}.
     */
    @Override
    public void addDeferment(Deferment deferment) {
        deferments.add(deferment);
        // A new deferment is told about every execution already deferred, and addDeferredExecution
        // tells existing deferments about new executions. Either way, each deferment sees every
        // key whichever is added first.
        for (Registrar.DeferredExecution deferred : deferredExecutions) {
            deferment.deferred(deferred.getKey());
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param deferred
     *            {@inheritDoc}.
     */
    @Override
    public void addDeferredExecution(Registrar.DeferredExecution deferred) {
        // The execution is added to the list before the deferments are notified, so a deferment
        // that proceeds at once finds it.
        deferredExecutions.add(deferred);
        for (Deferment deferment : deferments) {
            deferment.deferred(deferred.getKey());
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param token
     *            {@inheritDoc}.
     */
    @Override
    public void completeDestruction(Token token) {
        State state = states.get(token);
        if (null == state || !state.isDestroying()) {
            throw new IllegalStateException("Can not complete destruction of the token as destruction has not been initiated");
        }
        // setUnused comes first so that any persistent copy is removed before the token is
        // forgotten here. Only then is the cleanup of a fork from this token no longer needed.
        state.setUnused();
        disposeForkCleanup(token);
        states.remove(token);
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>This method is defined for when then a {@link TokenHandler} instance
     * needs to be used for identity and not for creating tokens. In cases where
     * all token are generated by the initial "root" handler, there is no need
     * for the application to add children.</b>
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public TokenHandler createChild() {
        // Post-increment, so the first child of each handler is 0.
        return generateHandler(nextChild++);
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>This method is defined for when then a {@link TokenHandler} instance
     * needs to be used for identity and not for creating tokens. In cases where
     * all token are generated by the initial "root" handler, there is no need
     * for the application to add children.</b>
     * 
     * @param identity
     *            the unique identity of this instance.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public TokenHandler createHandler(String identity) {
        AbstractTokenHandler result = generateHandler(identity);
        created.add(result);
        return result;
    }

    /**
     * Applications can use this method to mark a recovered token as being
     * destroyed.
     * 
     * @param token
     *            the supplied {@link Token} instance.
     */
    protected void destroyRecovered(Token token) {
        State state = states.get(token);
        // Unknown tokens are ignored rather than rejected. Any current state, not only READY, may
        // be marked as destroying.
        if (null == state) {
            return;
        }
        state.setDestroying();
    }

    /**
     * This is responsible for removing any associated fork cleanup information
     * for a given token.
     * 
     * @param token
     *            the token being completed.
     */
    protected abstract void disposeForkCleanup(Token token);

    /**
     * This is responsible for removing any associated join cleanup information
     * for a given joined token.
     * 
     * @param token
     *            the token being completed.
     */
    protected abstract void disposeJoinCleanup(Token token);

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public Token createToken() {
        Token token = generateToken();
        State createState = generateState(token);
        // Tokens created here skip ACCEPTED and start as READY.
        createState.setReady();
        states.put(token,
                   createState);
        return token;
    }

    /**
     * {@inheritDoc}.
     * 
     * Each of the supplied handlers creates one new token.
     * 
     * @param currentToken
     *            {@inheritDoc}.
     * 
     * @param newHandlers
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public List<Token> fork(Token currentToken,
                            List<TokenHandler> newHandlers) {
        List<Token> result = new ArrayList<Token>(newHandlers.size());
        // Each new token is created and tracked by its own handler, not by this one. The result
        // follows the order of newHandlers.
        for (TokenHandler handler : newHandlers) {
            result.add(handler.createToken());
        }
        // Stored so that a restart before the forking token is disposed can undo this fork.
        storeForkCleanup(currentToken,
                         result);
        return result;
    }

    /**
     * 
     * {@inheritDoc}.
     * 
     * There can be a significant cost to using this method if the number of
     * deferred executions is expected to large, and the number of calls to this
     * method are expected to be numerous.
     * 
     * @param token
     *            the token associated with a deferred execution.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public CorrelationKey getRecoveredKey(Token token) {
        for (Registrar.DeferredExecution deferred : deferredExecutions) {
            // Matched with token.equals rather than the comparator, and the first match wins.
            if (token.equals(deferred.getToken())) {
                return deferred.getKey();
            }
        }
        return null;
    }

    /**
     * Returns a new {@link AbstractTokenHandler} instance with the supplied
     * numeric identity. The new {@link AbstractTokenHandler} instance will then
     * be returned by the {@link #createChild} method.
     * 
     * @param identity
     *            the unique numeric identity of this instance.
     * 
     * @return the newly created {@link AbstractTokenHandler} instance.
     */
    protected abstract AbstractTokenHandler generateHandler(int identity);

    /**
     * Returns a new {@link TokenHandler} instance with the supplied identity.
     * 
     * @param identity
     *            the unique identity of this instance.
     * 
     * @return the newly created {@link AbstractTokenHandler} instance.
     */
    protected abstract AbstractTokenHandler generateHandler(String identity);

    /**
     * Creates a {@link State} instance to be used by this
     * {@link AbstractTokenHandler} instance. A particular implementation will
     * use a different state instance depending on what parameter store it uses.
     * 
     * <b>A sub-class that supports recovery is responsible for persisting the
     * information necessary to allow this method to be recovered should it
     * require it.</b>
     * 
     * @param token
     *            the token required for creating the new {@link State} instance.
     * 
     * @return the {@link State} instance corresponding to the supplied
     *         {@link Token} instance.
     */
    abstract protected State generateState(Token token);

    /**
     * Returns a token that can be used as a newly accepted token, a readied
     * token, or a token for a child of a forking parent token.
     * 
     * @return a token that can be used as a newly accepted token,a readied
     *         token, or a token.
     */
    abstract protected Token generateToken();

    /**
     * {@inheritDoc}.
     * 
     * This returns an empty collection, rather than null, when no tokens are
     * accepted.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public Collection<Token> getAccepted() {
        // A new list each time, which is empty when no tokens are accepted.
        Collection<Token> result = new ArrayList<>();
        // Iterating the synchronized map needs its lock, as other threads may change it.
        synchronized (states) {
            for (Map.Entry<Token, State> entry : states.entrySet()) {
                if (entry.getValue().isAccepted()) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Returns the implementation-specific comparator to sort tokens of this
     * type.
     * 
     * @return the implementation-specific comparator to sort tokens of this
     *         type
     */
    protected abstract Comparator<Token> getComparator();

    /**
     * Returns a list of the {@link Token} instances that are ready for
     * transfer.
     * 
     * @return a list of the {@link Token} instances that are ready for
     *         transfer.
     */
    protected Collection<Token> getReady() {
        Collection<Token> result = new ArrayList<>();
        synchronized (states) {
            for (Map.Entry<Token, State> entry : states.entrySet()) {
                if (entry.getValue().isReady()) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Returns the {@link State} instance that this token is currently linked
     * to.
     * 
     * @param token
     *            the linked token.
     * 
     * @return the state of the supplied token or null if it is not linked to a
     *         state.
     */
    protected State getState(Token token) {
        return states.get(token);
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param token
     *            {@inheritDoc}.
     */
    @Override
    public void initiateDestruction(Token token) {
        State state = states.get(token);
        // Only READY tokens may be destroyed. ACCEPTED and TRANSFERRING tokens are rejected.
        if (null == state || !state.isReady()) {
            throw new IllegalStateException("Can not initiate destruction of the token, \"" + token.toString() + "\", as it is not ready");
        }
        state.setDestroying();
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param tokensToJoin
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public Token joinBegin(List<Token> tokensToJoin) {
        Token token = generateToken();
        // The cleanup information is stored before the joined token is given its ACCEPTED state.
        storeJoinCleanup(tokensToJoin,
                         token);
        State createState = generateState(token);
        createState.setAccepted();
        states.put(token,
                   createState);
        return token;
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param joinedToken
     *            {@inheritDoc} joined into.
     */
    @Override
    public void joinEnd(Token joinedToken) {
        disposeJoinCleanup(joinedToken);
    }

    /**
     * {@inheritDoc}.
     * 
     * There can be a significant cost to using this method if the number of
     * deferred executions is expected to large, and the number of calls to this
     * method are expected to be numerous.
     * 
     * @param key
     *            the key of the sought deferred execution.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public Registrar.DeferredExecution getDeferred(CorrelationKey key) {
        for (Registrar.DeferredExecution deferred : deferredExecutions) {
            // Uses key.matches, so the sought key decides what counts as equal. The first match
            // wins.
            if (key.matches(deferred.getKey())) {
                return deferred;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     *
     * @param token
     *            {@inheritDoc}.
     */
    @Override
    public void ready(Token token) {
        State state = states.get(token);
        // Only an ACCEPTED token may become READY, so tokens from createToken, which are already
        // READY, are rejected.
        if (null == state || !state.isAccepted()) {
            throw new IllegalStateException("Ready token has not yet been accepted");
        }
        state.setReady();
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>This method should handle a sub-class that does not support any
     * recovery capabilities.</b> In which case, it will return null rather than
     * any empty map.
     *
     * @param awaitingCompletion
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public RecoveredTokens recover(Collection<Token> awaitingCompletion) {
        Comparator<Token> comparator = getComparator();
        // No comparator means no recovery support, and null is returned rather than empty groups.
        if (null == comparator) {
            return null;
        }
        final List<Token> accepted;
        if (null == awaitingCompletion) {
            accepted = new ArrayList<Token>();
        } else {
            // Copied so the caller's collection is never changed. Entries matched below are
            // removed from this copy only.
            accepted = new ArrayList<Token>(awaitingCompletion);
        }
        final Collection<Token> ready = new ArrayList<Token>();
        final Collection<Token> destroying = new ArrayList<Token>();
        final Collection<Token> transferring = new ArrayList<Token>();
        final Collection<Token> exchanging = new ArrayList<Token>();
        // Sorted with the same comparator that binarySearch uses below, which the search requires.
        Collections.sort(accepted,
                         comparator);
        // The keys are copied first because the loop removes and re-inserts entries in states.
        Collection<Token> tokens = new HashSet<>(states.keySet());
        for (Token token : tokens) {
            State state = states.get(token);
            // Each token goes into at most one group. Tokens whose state is ACCEPTED go into none.
            if (state.isDestroying()) {
                destroying.add(token);
                continue;
            }
            if (state.isReady()) {
                ready.add(token);
                continue;
            }
            if (state.isTransferring()) {
                int index = Collections.binarySearch(accepted,
                                                     token,
                                                     comparator);
                // A transferring token that is not awaiting completion stays in the transferring
                // group.
                if (0 > index) {
                    transferring.add(token);
                } else {
                    // On a match, the caller's token replaces the stored key and keeps the same
                    // State, and it leaves the accepted list. For example, with awaiting [t5, t2]
                    // and t2 transferring, accepted becomes [t5] and exchanging becomes [t2].
                    Token matchedToken = accepted.remove(index);
                    exchanging.add(matchedToken);
                    states.remove(token);
                    states.put(matchedToken,
                               state);
                }
            }
        }
        // The returned collections are the lists built above, not copies.
        return new RecoveredTokens() {

            @Override
            public Collection<Token> getAccepted() {
                return accepted;
            }

            @Override
            public Collection<Token> getReady() {
                return ready;
            }

            @Override
            public Collection<Token> getDestroying() {
                return destroying;
            }

            @Override
            public Collection<Token> getExchanging() {
                return exchanging;
            }

            @Override
            public Collection<Token> getTransferring() {
                return transferring;
            }
        };
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            for the transferred {@link Token} instance.
     */
    @Override
    public void remove(Token token) {
        State state = states.get(token);
        if (null == state || !state.isTransferring()) {
            throw new IllegalStateException("The token to be removed has not yet initiate transferring");
        }
        // setUnused comes before removal so that any stored copy of the state is discarded first.
        state.setUnused();
        states.remove(token);
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            for the accepted {@link Token} instance.
     */
    @Override
    public void removeAccepted(Token token) {
        State state = states.get(token);
        if (null == state || !state.isAccepted()) {
            throw new IllegalStateException("The token to be removed has not been accepted");
        }
        state.setUnused();
        states.remove(token);
    }

    /**
     * {@inheritDoc}.
     * 
     * When the {@link #recover} method has been called prior to the removal of
     * all deferments, care must be taken to call this method with the same
     * object as had been used in the {@link #addDeferment(Deferment)} method,
     * rather than the corresponding recovered object.
     * 
     * @param deferment
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean removeDeferment(Deferment deferment) {
        // Removal uses equals, so the object added earlier must be passed in, not a recovered
        // counterpart.
        return deferments.remove(deferment);
    }

    /**
     * {@inheritDoc}.
     * 
     * When the {@link #recover} method has been called prior to the removal of
     * all deferred executions, care must be taken to call this method with the
     * same object as had been used in the
     * {@link #addDeferredExecution(Registrar.DeferredExecution)} method, rather
     * than the corresponding recovered object.
     * 
     * @param deferred
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean removeDeferredExecution(Registrar.DeferredExecution deferred) {
        return deferredExecutions.remove(deferred);
    }

    /**
     * {@inheritDoc}.
     *
     * @param token
     *            {@inheritDoc}.
     */
    @Override
    public void removeExchanging(Token token) {
        State state = states.get(token);
        // Exchanging tokens are still in the TRANSFERRING state, because recover only re-keys
        // them.
        if (null == state || !state.isTransferring()) {
            throw new IllegalStateException("The token to be removed is not exchanging");
        }
        state.setUnused();
        states.remove(token);
    }

    /**
     * This is responsible for storing the cleanup information to be used in
     * {@link #disposeForkCleanup(Token)}.
     * 
     * @param currentToken
     *            the token being forked from.
     * @param newTokens
     *            the newly created child {@link Token} list.
     */
    protected abstract void storeForkCleanup(Token currentToken,
                                             List<Token> newTokens);

    /**
     * This is responsible for storing the cleanup information to be used in
     * {@link #disposeJoinCleanup(Token)} once the join has ended. It is called
     * by {@link #joinBegin(List)}.
     * 
     * @param joiningTokens
     *            the list of tokens being joined.
     * @param joinedToken
     *            the joined token value.
     */
    protected abstract void storeJoinCleanup(List<Token> joiningTokens,
                                             Token joinedToken);

    /**
     * This method is responsible for setting up any recovered State values that
     * should be returned by the {@link #getState(Token)} method.
     * 
     * @param recoveredStates the collection of recovered tokens and States.
     * 
     */
    protected void setRecoveredStates(Map<Token, State> recoveredStates) {
        if (null == recoveredStates) {
            return;
        }
        // Recovered entries overwrite any existing state whose key is equal under this map's
        // ordering or equality.
        states.putAll(recoveredStates);
    }

    /**
     * {@inheritDoc}.
     * 
     * <b>Note that the sub-class is responsible for persisting the information
     * necessary to allow this method to be recovered should it require it.</b>
     * 
     * @param token
     *            for the initiating {@link Token} instance.
     */
    @Override
    public void transferring(Token token) {
        State state = states.get(token);
        // Only READY tokens may start transferring.
        if (null == state || !state.isReady()) {
            throw new IllegalStateException("Transferring token has not yet been accepted");
        }
        state.setTransferring();
    }

}
