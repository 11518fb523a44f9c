package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This <CODE>FlowNodeSupport</CODE> class implements the mechanism needed to
 * control the flow of Token instances through a BPMN Sequence Flow.
 *
 */
public class FlowNodeSupport
    implements Deferable,
               FlowNode,
               Startable {

    /**
     * This <CODE>DeferrableNode</CODE> interface is implemented by nodes whose
     * execution may be deferred until a correlated message arrives.
     */
    public interface DeferrableNode {

        /**
         * Throwing DeferExecutionException parks the token under the exception's key, and the node
         * does not continue until a message for that key arrives.
         */
        public void execute(Token token,
                            TokenTransfer outgoingTransfer)
            throws DeferExecutionException;

        /**
         * Runs with the message that matched the key. Throwing again parks the same token under
         * the key of the new exception.
         */
        public void proceedAfterDeferment(Token token,
                                          TokenTransfer outgoingTransfer,
                                          final Object message)
            throws DeferExecutionException;

    }

    /**
     * This <CODE>NonDeferrable</CODE> interface is implemented by nodes whose
     * execution is never deferred.
     */
    public interface NonDeferrable {

        /**
         * Declares no checked exception, so a token handed to this node is never parked waiting
         * for a message.
         */
        public void execute(Token token,
                            TokenTransfer outgoingTransfer);

    }

    /**
     * Shared by all instances. It stands for "nothing awaiting completion" when recovery has no
     * transfer, so it must stay empty.
     */
    private final static Collection<Token> EMPTY_LIST = new ArrayList<Token>();

    private final ExecutionManager executionManager;

    private final DeferrableNode deferrableNode;

    private final TokenHandler handler;

    /**
     * The order of addition fixes the index that getIncomingIndex reports. Duplicates are
     * rejected, so each flow has exactly one index.
     */
    private List<SequenceFlow> incomingFlows = new ArrayList<SequenceFlow>();

    /**
     * Built on the first getTokenTransfer call and reused after that, so every caller gets the
     * same transfer object.
     */
    private TokenTransfer incomingTransfer;

    private final String name;

    private final NonDeferrable nonDeferrable;

    /**
     * Stays null until addOutgoing receives exactly one flow. Until then start throws, and
     * recover() sees no transfer.
     */
    private TokenTransfer outgoingTransfer;

    private final Registrar registrar;

    /**
     * Pairs a parked token with the correlation key it waits on, so the handler can find it again
     * when a message arrives.
     */
    private class DeferredNode
        implements Registrar.DeferredExecution {

        private final CorrelationKey key;

        private final Token token;

        private DeferredNode(Token token,
                             CorrelationKey key) {
            this.key = key;
            this.token = token;
        }

        @Override
        public CorrelationKey getKey() {
            return key;
        }

        @Override
        public Token getToken() {
            return token;
        }

        @Override
        public void proceed(final Object message) {
            // The deferment is removed before the work is queued, so the handler no longer lists
            // it while the continuation runs.
            handler.removeDeferredExecution(this);

            executionManager.executeExternallyDeferred(new Runnable() {

                @Override
                public void run() {
                    try {
                        deferrableNode.proceedAfterDeferment(token,
                                                             outgoingTransfer,
                                                             message);
                    } catch (DeferExecutionException e) {
                        // A further deferral is recorded as a new entry for the same token under
                        // the key carried by the new exception.
                        handler.addDeferredExecution(new DeferredNode(token,
                                                                      e.getKey()));
                    } catch (Throwable e) {
                        // Any other failure is only printed. The token is neither parked again nor
                        // disposed here.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Constructor for a node that may defer. nonDeferrable is left null, and that null is what
     * selects the deferrable path in afterUndelegatedReady.
     */
    FlowNodeSupport(String name,
                    Registrar registrar,
                    TokenHandler handler,
                    ExecutionManager executionManager,
                    final DeferrableNode deferrableNode) {
        this.deferrableNode = deferrableNode;
        this.executionManager = executionManager;
        this.handler = handler;
        this.name = name;
        this.nonDeferrable = null;
        this.registrar = registrar;
    }

    /**
     * Constructor for a node that never defers. deferrableNode is left null, so nonDeferrable must
     * not be null.
     */
    FlowNodeSupport(String name,
                    Registrar registrar,
                    TokenHandler handler,
                    ExecutionManager executionManager,
                    final NonDeferrable nonDeferrable) {
        this.deferrableNode = null;
        this.executionManager = executionManager;
        this.handler = handler;
        this.name = name;
        this.nonDeferrable = nonDeferrable;
        this.registrar = registrar;
    }

    @Override
    public void addDeferment(Deferment deferment) {
        handler.addDeferment(deferment);
    }

    @Override
    public void addIncoming(SequenceFlow incoming) {
        // A second add of the same flow throws, which keeps the indices returned by
        // getIncomingIndex unique.
        if (false == incomingFlows.contains(incoming)) {
            incomingFlows.add(incoming);
        } else {
            throw new IllegalStateException("Incoming Sequence Flow already added");
        }
    }

    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {
        addOutgoing(outgoing,
                    true);
    }

    /**
     * Convenience method to ease coding of the <CODE>FlowNode</CODE> implementations.
     * 
     * @param outgoing <CODE>List&lt;SequenceFlow&gt;</CODE> the <CODE>SequenceFlow</CODE>s leaving the relevant node.
     * @param recoverable <CODE>boolean</CODE> true if the node should reenact or cleanup any earlier history, false otherwise.
     */
    public void addOutgoing(List<SequenceFlow> outgoing,
                            boolean recoverable) {
        // With no outgoing flow nothing is recorded, outgoingTransfer stays null, and a later
        // start will throw.
        if (null == outgoing || outgoing.isEmpty()) {
            // Normally, do nothing
        } else if (1 != outgoing.size()) {
            throw new UnsupportedOperationException("Multiple outgoing Sequence Flows can not be delegated to this object.");
        } else if (null != outgoingTransfer) {
            throw new IllegalStateException("The outgoing flows for \"" + getName() + "\" has already been set");
        } else {
            // This system requires each node's constructor to do some actions based on incoming
            // ProcessInstances which are not deliverable until after their creation. Since tracking
            // of the ProcessInstance moves between the TokenHandler for a Sequence Flow to its
            // TokenTransfer object, the latter should not perform such actions during its own
            // construction. So, they may use the following stratagem:
            // 0) Do not store a reference of the TokenTransfer into the relevant attribute until after
            //    execution of any actions with incoming ProcessInstances.
            // 1) If the node is not one that needs to reenact any earlier history, it should call this
            //    method passing false as the recoverable parameter
            // 2) If its constructor should reenact earlier history, it should do so and then call
            //    this method with the recoverable flag set to true
            final SequenceFlow outgoingFlow = outgoing.iterator()
                                                      .next();
            // The field must be set before recover() runs, because recover() reads it.
            outgoingTransfer = outgoingFlow.getTokenTransfer();
            if (recoverable) {
                recover();
            }
        }
    }

    /**
     * Called from the this class's <CODE>TokenTransfer</CODE> instance after the token is first accepted
     * so that the relevant node processing of the node can proceed.
     * 
     * @param token <CODE>Token</CODE> the relevant <CODE>Token</CODE>
     */
    public void afterUndelegatedReady(Token token) {
        // The node runs on the execution manager, not on the caller's thread.
        executionManager.execute(new Runnable() {

            @Override
            public void run() {
                // A null nonDeferrable means this object was built with a DeferrableNode.
                if (null == nonDeferrable) {
                    try {
                        deferrableNode.execute(token,
                                               outgoingTransfer);
                    } catch (DeferExecutionException e) {
                        // Deferral is not an error here. The token is parked until
                        // proceedWithDeferred receives a matching message.
                        handler.addDeferredExecution(new DeferredNode(token,
                                                                      e.getKey()));
                    }
                } else {
                    nonDeferrable.execute(token,
                                          outgoingTransfer);
                }
            }

        });
    }

    /**
     * This is a convenience method for simplifying disposal of a Token.
     * 
     * @param token <CODE>Token</CODE> the relevant Token
     */
    public void dispose(Token token) {
        dispose(token,
                handler);
    }

    /**
     * This is a convenience method for simplifying disposal of a Token with the proper handler.
     * 
     * @param token <CODE>Token</CODE> the relevant Token
     * @param tokenHandler <CODE>TokenHandler</CODE> the relevant handler
     */
    public void dispose(Token token,
                        TokenHandler tokenHandler) {
        // Destruction is split into two steps around unregistering. Tokens left between the steps
        // show up as "destroying" and are finished by recover().
        tokenHandler.initiateDestruction(token);
        registrar.unregister(token);
        tokenHandler.completeDestruction(token);
    }

    /**
     * This is a convenience method that allows callers to know the index in the list for
     * the relevant <CODE>SequenceFlow</CODE> instance.
     * 
     * @param incoming <CODE>SequenceFlow</CODE> the relevant instance
     * 
     * @return int the index value or -1 if the instance was not previously added.
     */
    public int getIncomingIndex(SequenceFlow incoming) {
        // Returns -1 for a flow that was never added through addIncoming.
        return incomingFlows.indexOf(incoming);
    }

    /**
     * This is a convenience method that allows callers to know the total number of added flows.
     * 
     * @return <CODE>int<CODE> the total number of added flows.
     */
    public int getIncomingTotal() {
        return incomingFlows.size();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null transfer means nothing is awaiting completion. A NonExistentTargetException gives a
     * null result, which callers treat as nothing to recover.
     */
    private TokenHandler.RecoveredTokens getRecoveredTokens(TokenHandler tokenHandler,
                                                            TokenTransfer tokenTransfer) {
        try {
            Collection<Token> awaitingCompletion;
            if (null == tokenTransfer) {
                awaitingCompletion = EMPTY_LIST;
            } else {
                awaitingCompletion = tokenTransfer.getAwaitingCompletion();
            }
            return tokenHandler.recover(awaitingCompletion);
        } catch (NonExistentTargetException e) {
            // This should never happen
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts any recovery information for an object.
     * For each <CODE>Token</CODE> that was only be accepted, this call prepares
     * for its completion if the relevant <CODE>ProcessInstance</CODE> still exists.
     * For each <CODE>Token</CODE> that was in the middle of being transferred, this call completes
     * the transfer of the <CODE>TokenDefinition</CODE> of such <CODE>Token</CODE> if the relevant <CODE>ProcessInstance</CODE> still exists.
     * Otherwise, if that instance existed at the time of the original transaction but has since been removed,
     * then deletion of that token is completed.
     * 
     * @param tokenHandler <CODE>TokenHandler</CODE>
     * @param tokenTransfer <CODE>TokenTransfer</CODE> for the completion maybe needed.
     * 
     * @return <CODE>RecoveredTokens</CODE> the enumeration of <CODE>Token</CODE>s already recovered
     */
    public TokenHandler.RecoveredTokens getRegisteredRecoveredTokens(TokenHandler tokenHandler,
                                                                     TokenTransfer tokenTransfer) {

        // A null result ends recovery here, so no token is registered or moved.
        TokenHandler.RecoveredTokens recoveredTokens = getRecoveredTokens(tokenHandler,
                                                                          tokenTransfer);
        if (null == recoveredTokens) {
            return null;
        }
        try {
            // Accepted tokens are re-registered and their transfer is completed. A vanished
            // instance drops the token; a terminated instance leaves it as it is.
            for (Token token : recoveredTokens.getAccepted()) {
                try {
                    registerRecovered(token);
                    tokenTransfer.completedTransfer(token);
                } catch (NoSuchInstanceException e) {
                    // This ProcessInstance no longer exists so remove all traces
                    // of this Token
                    handler.removeAccepted(token);
                } catch (TerminatedInstanceException e) {
                    // Do nothing
                }
            }
            // Exchanging tokens are removed from the source handler before completion, in the same
            // order that executeTransfer uses.
            for (Token token : recoveredTokens.getExchanging()) {
                try {
                    registerRecovered(token);
                    tokenHandler.remove(token);
                    tokenTransfer.completedTransfer(token);
                } catch (NoSuchInstanceException e) {
                    // This ProcessInstance no longer exists so remove all traces
                    // of this Token
                    handler.removeExchanging(token);
                } catch (TerminatedInstanceException e) {
                    // Do nothing
                }
            }
        } catch (NonExistentTargetException e) {
            // This should never happen
            e.printStackTrace();
        }
        // Returned so that recover() can still process the destroying, transferring and ready
        // lists.
        return recoveredTokens;
    }

    /**
     * This is a convenience method that assumes that the default handler should be used
     * when trying to extract any recovery information.
     * 
     * @param tokenTransfer <CODE>TokenTransfer</CODE> for the completion maybe needed.
     * 
     * @return <CODE>RecoveredTokens</CODE> the enumeration of <CODE>Token</CODE>s already recovered
     * @see #getRegisteredRecoveredTokens(TokenHandler tokenHandler, TokenTransfer tokenTransfer)
     */
    public TokenHandler.RecoveredTokens getRegisteredRecoveredTokens(TokenTransfer tokenTransfer) {
        return getRegisteredRecoveredTokens(handler,
                                            tokenTransfer);
    }

    /**
     * This method is to satisfy the FlowNode interface's requirement to allow proper routing of the
     * arrival of Token instances.
     * 
     * @param incoming <CODE>SequenceFlow</CODE> the Sequence Flow as seen from the destination.
     * 
     * @return <CODE>TokenTransfer</CODE> the Token handling mechanism.
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        // Only a node with exactly one incoming flow can use this shared transfer. Nodes with
        // several inputs must supply their own transfers.
        if (incomingFlows.isEmpty()) {
            throw new IllegalStateException("No incoming Sequence Flows have been added");
        } else if (1 != incomingFlows.size()) {
            throw new UnsupportedOperationException("Multiple incoming Sequence Flows can not be delegated to this object.");
        } else {
            if (null == incomingTransfer) {
                // initiateTransfer records acceptance. completedTransfer marks the token ready and
                // then schedules this node for it.
                incomingTransfer = new TokenTransfer() {

                    @Override
                    public Collection<Token> getAwaitingCompletion() throws NonExistentTargetException {
                        return handler.getAccepted();
                    }

                    @Override
                    public void completedTransfer(Token token) throws NonExistentTargetException {
                        // The token is recorded as ready before the node is scheduled, so recovery
                        // reruns it if execution never finishes.
                        handler.ready(token);
                        afterUndelegatedReady(token);
                    }

                    @Override
                    public void initiateTransfer(Token token) throws TokenRefusedException,
                                                              NonExistentTargetException {
                        handler.accept(token);
                    }

                };
            }
            return incomingTransfer;
        }
    }

    /**
     * This method is used to safely extract a <CODE>ProcessInstance</CODE> for the purpose of
     * making a new child instance from its subflow.
     * 
     * @param parent <CODE>Token</CODE> whose identity is to be given as the reference to the parent
     * 
     * @return <CODE>InternalProcessInstance</CODE> the instance associated with the token.
     */
    InternalProcessInstance getProcessInstance(Token parent) {
        return registrar.getProcessInstance(parent);
    }

    /**
     * This method forwards the throwable to the <CODE>ProcessInstance</CODE> then disposes of the Token.
     * 
     * @param token <CODE>Token</CODE> the relevant token
     * @param t <CODE>Throwable</CODE> the throwable
     */
    public void handleThrowable(Token token,
                                Throwable t) {
        // When the registrar returns false the token is disposed here. When it returns true, the
        // token is left to the process instance.
        if (false == registrar.handleThrowable(getName(),
                                               token,
                                               t)) {
            dispose(token);
        }
    }

    @Override
    public boolean proceedWithDeferred(CorrelationKey key,
                                       Object message) {
        // Returns false when this node holds no deferment for the key, so the caller knows the
        // message was not consumed here.
        final Registrar.DeferredExecution deferred = handler.getDeferred(key);
        if (null == deferred) {
            return false;
        } else {
            deferred.proceed(message);
            return true;
        }
    }

    /**
     * Convenience method to ease coding of the <CODE>FlowNode</CODE> implementations.
     * 
     * This information is processed before through the outgoing <CODE>SequenceFlow</CODE>
     * and its accompanying <CODE>TokenTransfer</CODE>.
     * See the <B>Token movement across a Sequence Flow</B> section of the Lazaurs Implementation section
     * of the Implementation appendix for a detailed explanation.
     */
    public void recover() {
        // Relies on outgoingTransfer having been set, which is why addOutgoing calls this only
        // after assigning it.
        recover(outgoingTransfer);
    }

    /**
     * @param tokenTransfer <CODE>TokenTransfer</CODE> for the completion maybe needed.
     * See the <B>Token movement across a Sequence Flow</B> section of the Lazaurs Implementation section
     * of the Implementation appendix for a detailed explanation.
     */
    private void recover(TokenTransfer tokenTransfer) {
        TokenHandler.RecoveredTokens recoveredTokens = getRegisteredRecoveredTokens(tokenTransfer);
        if (null == recoveredTokens) {
            return;
        }
        // Order: finish interrupted destructions, then re-execute pending transfers, then rerun
        // tokens that were ready to execute.
        for (Token token : recoveredTokens.getDestroying()) {
            handler.completeDestruction(token);
        }
        for (Token token : recoveredTokens.getTransferring()) {
            recoverPendingTransfer(token,
                                   tokenTransfer);
        }
        for (Token token : recoveredTokens.getReady()) {
            recoverReadyExecution(token);
        }
    }

    /**
     * This method checks to see that a still valid <CODE>ProcessInstance</CODE> exists for the given Token
     * then reenacts any final execution actions if necessary. (It also cleans up any destroyed Tokens
     * whose dependent <CODE>ProcessInstance</CODE> no longer exists.)
     * 
     * @param token the relevant Token
     */
    public void recoverReadyExecution(Token token) {
        try {
            registerRecovered(token);
        } catch (NoSuchInstanceException e) {
            // The instance is gone, so both destruction steps are run together for the token.
            handler.initiateDestruction(token);
            handler.completeDestruction(token);
            return;
        } catch (TerminatedInstanceException e) {
            // If we get here, the token has already been completed so we can safely ignore it
            return;
        }

        // A recovered key means the token was waiting for a message. It is parked again instead of
        // being rerun.
        final CorrelationKey key = handler.getRecoveredKey(token);
        if (null != key) {
            handler.addDeferredExecution(new DeferredNode(token,
                                                          key));
        } else {
            afterUndelegatedReady(token);
        }
    }

    /**
     * This method checks to see that a still valid <CODE>ProcessInstance</CODE> exists for the given Token
     * then reenacts any moving Token either to deletion of completing its execution. (It also cleans up any destroyed Tokens
     * whose dependent <CODE>ProcessInstance</CODE> no longer exists.)
     * 
     * @param token <CODE>Token</CODE> the relevant Token
     * @param tokenHandler <CODE>TokenHandler</CODE> the relevant handler
     * @param tokenTransfer <CODE>TokenTransfer</CODE> and incoming transfer object that may need reenacting
     */
    public void recoverPendingTransfer(final Token token,
                                       final TokenHandler tokenHandler,
                                       final TokenTransfer tokenTransfer) {
        try {
            // The instance is checked before the transfer is re-executed. A vanished instance
            // removes the token; a terminated one skips it.
            registerRecovered(token);
            executeTransfer(token,
                            tokenHandler,
                            tokenTransfer);
        } catch (NoSuchInstanceException e) {
            // This ProcessInstance no longer exists so remove all traces
            // of this Token from the handler that holds it
            tokenHandler.remove(token);
        } catch (TerminatedInstanceException e) {
            // Do nothing
        }
    }

    /**
     * This is convenience method that allows the default <CODE>TokenHandler</CODE> to be
     * assumed by the caller.
     * 
     * @param token <CODE>Token</CODE> the relevant token
     * @param tokenTransfer <CODE>TokenTransfer</CODE> and incoming transfer object that may need reenacting
     * @see #recoverPendingTransfer(Token token, TokenHandler tokenHandler, TokenTransfer tokenTransfer)
     */
    public void recoverPendingTransfer(Token token,
                                       TokenTransfer tokenTransfer) {
        recoverPendingTransfer(token,
                               handler,
                               tokenTransfer);
    }

    /**
     * This is a convenience method for adding a set of Token instances to a <CODE>ProcessInstance</CODE>
     * 
     * @param tokens <CODE>Collection&lt;Token></CODE>
     * @param parent <CODE>Token</CODE> whose identity is to be given as the reference to the parent
     * 
     * @throws TerminatedInstanceException if the <CODE>ProcessInstance</CODE> has already been finished
     */
    public void register(Collection<? extends Token> tokens,
                         Token parent)
        throws TerminatedInstanceException {
        registrar.register(tokens,
                           parent);
    }

    /**
     * This is a convenience method for confirming the state of a <CODE>ProcessInstance</CODE> when
     * preparing to reenact a token recovery situation.
     * 
     * @param token <CODE>Token</CODE> the relevant token
     * 
     * @return <CODE>InternalProcessInstance</CODE> the dependent instance
     * @throws NoSuchInstanceException if the <CODE>ProcessInstance</CODE> has already been removed.
     * @throws TerminatedInstanceException if the <CODE>ProcessInstance</CODE> has already been completed.
     * @see Registrar#registerRecovered(Token)
     */
    public InternalProcessInstance registerRecovered(Token token)
        throws NoSuchInstanceException,
               TerminatedInstanceException {
        return registrar.registerRecovered(token);
    }

    @Override
    public boolean removeDeferment(Deferment deferment) {
        return handler.removeDeferment(deferment);
    }

    @Override
    public ProcessInstance start(String label,
                                 Map<String, Object> initialValues,
                                 ProcessDefinition processDefinition) {
        return start(label,
                     initialValues,
                     processDefinition,
                     null,
                     null);
    }

    @Override
    public ProcessInstance start(String label,
                                 Map<String, Object> initialValues,
                                 ProcessDefinition processDefinition,
                                 Preparation preparation,
                                 Token parent) {
        if (null == outgoingTransfer) {
            throw new IllegalStateException("No outgoing Sequence Flow has been specified");
        } else {
            // The token is created before the instance is registered so that the registration can
            // be tied to it.
            final Token token = handler.createToken();
            InternalProcessInstance instance;
            try {
                if (null == parent) {
                    String labelToUse;
                    if (null == label) {
                        // Without a label, the token's string form becomes the instance label.
                        labelToUse = token.toString();
                    } else {
                        labelToUse = label;
                    }
                    instance = registrar.register(labelToUse,
                                                  token);
                    // A top-level instance takes its initial values by name. A nested instance
                    // uses setInitialValues instead.
                    instance.setInitialValuesByName(initialValues);
                } else {
                    instance = registrar.registerNested(token,
                                                        parent,
                                                        processDefinition);
                    instance.setInitialValues(initialValues);
                }
                if (null != preparation) {
                    // The preparation sees the instance before its first token is scheduled.
                    preparation.prepared(instance);
                }
                // The start token runs through the same path as a token arriving on an incoming
                // flow.
                afterUndelegatedReady(token);
                return instance;
            } catch (TerminatedInstanceException e) {
                // This should never happen
                // but if it does, ignore and do nothing
                return null;
            }
        }
    }

    /**
     * This method changes the registered <CODE>TokenTransfer</CODE> object associated with the Token.
     * 
     * @param token <CODE>Token</CODE> the relevant Token
     * @param tokenTransfer <CODE>TokenTransfer</CODE> to be used in the next phase of execution.
     * 
     * @see #transferToken(Token token, TokenHandler tokenHandler, TokenTransfer tokenTransfer)
     */
    public void transferToken(Token token,
                              TokenTransfer tokenTransfer) {
        transferToken(token,
                      handler,
                      tokenTransfer);
    }

    /**
     * This method changes the registered <CODE>TokenTransfer</CODE> object associated with the Token.
     * 
     * @param token <CODE>Token</CODE> the relevant Token
     * @param tokenHandler <CODE>TokenHandler</CODE> the relevant handler.
     * @param tokenTransfer <CODE>TokenTransfer</CODE> to be used in the next phase of execution.
     * 
     * This information is processed after being passed through the outgoing <CODE>SequenceFlow</CODE>
     * and its accompanying <CODE>TokenTransfer</CODE>.
     * See the <B>Token movement across a Sequence Flow</B> section of the Lazaurs Implementation section
     * of the Implementation appendix for a detailed explanation.
     */
    public void transferToken(Token token,
                              TokenHandler tokenHandler,
                              TokenTransfer tokenTransfer) {
        // The token is marked transferring and its cached data is cleared before the move, so an
        // interrupted move is recovered from the transferring list.
        tokenHandler.transferring(token);
        registrar.clearCachedDataObjects(token);

        executeTransfer(token,
                        tokenHandler,
                        tokenTransfer);
    }

    /**
     * @param token <CODE>Token</CODE> the relevant Token
     * @param tokenHandler <CODE>TokenHandler</CODE> the relevant handler
     * @param tokenTransfer <CODE>TokenTransfer</CODE> and incoming transfer object that may need reenacting
     */
    private static void executeTransfer(Token token,
                                        TokenHandler tokenHandler,
                                        TokenTransfer tokenTransfer) {
        try {
            // Order: accept at the target, remove from the source, then complete at the target. At
            // every step at least one handler records the token.
            tokenTransfer.initiateTransfer(token);
            // If either exception is thrown, this removal is skipped and the token stays in the
            // source handler.
            tokenHandler.remove(token);
            tokenTransfer.completedTransfer(token);
        } catch (TokenRefusedException e) {
            // This should never happen
            // but if it does, ignore and do nothing
            e.printStackTrace();
        } catch (NonExistentTargetException e) {
            // This should never happen
            // but if it does, ignore and do nothing
            e.printStackTrace();
        }
    }
}
