package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is the basis for any parallel merge gateway
 * that no rules.
 *
 */
public class MergeGateway
    implements FlowNode,
               FlowNodeSupport.NonDeferrable {

    private final TokenHandler handler;

    /**
     * One transfer per incoming flow, in the same order as the support's incoming list. The list
     * is built lazily by getIncomingTransfers.
     */
    private List<IncomingTokenTransfer> incomingTransfers;

    /**
     * Recovery runs only once, on the first addOutgoing call.
     */
    private boolean recoverable = true;

    private final Registrar registrar;

    private final FlowNodeSupport support;

    /**
     * This is the interface of the <CODE>TokenTransfer</CODE> instances which are returned to the earlier gateways from this
     * instance as their outgoing routing handler.
     *
     */
    interface IncomingTokenTransfer
        extends TokenTransfer {

        TokenHandler getHandler();

    }

    /**
     * @param name <CODE>String</CODE> Identity of the activity that is responsible for the relevant <CODE>TokenTransfer</CODE>.
     * @param registrar <CODE>Registrar</CODE> Runtime environment for the obtaining <CODE>ProcessInstance</CODE> entires.
     * @param handler <CODE>TokenHandler</CODE> Recovery managing instance
     * @param executionManager <CODE>ExecutionManager</CODE> Runtime environment for the execution threads.
     */
    public MergeGateway(String name,
                        Registrar registrar,
                        TokenHandler handler,
                        ExecutionManager executionManager) {
        this.handler = handler;
        this.registrar = registrar;
        // Passes itself as NonDeferrable, so a merge never waits for a message.
        this.support = new FlowNodeSupport(name,
                                           registrar,
                                           handler,
                                           executionManager,
                                           this);
    }

    @Override
    public void addIncoming(SequenceFlow incoming) {
        support.addIncoming(incoming);
    }

    /**
     * The support object is told not to recover, because the per-flow handlers must exist before
     * recovery can run.
     */
    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {
        // Recovery is done below rather than by the support object
        support.addOutgoing(outgoing,
                            false);

        // Do any recovery and cleanup here, if needed
        if (recoverable) {
            // Building the transfers here creates each child handler. All incoming flows must
            // already be added, because the count is fixed on this first call.
            final List<IncomingTokenTransfer> localIncomingTransfers = getIncomingTransfers();
            // Begin recovery for the merge handler's set
            support.recover();

            // Now recover any Tokens that are in transit
            // from the previous TokenHandlers to this one.
            final Collection<Token> accepted = handler.getAccepted();
            // Each child handler is recovered against the tokens the main handler has already
            // accepted.
            for (IncomingTokenTransfer tokenTransfer : localIncomingTransfers) {
                final TokenHandler mergeHandler = tokenTransfer.getHandler();
                final TokenHandler.RecoveredTokens recoveredTokens = mergeHandler.recover(accepted);

                if (null != recoveredTokens) {

                    // Handle exchanging Tokens first, then transferring ones, then ready ones.

                    for (final Token token : recoveredTokens.getExchanging()) {
                        // Exchanging tokens were already accepted by the main handler, so only the
                        // completion step is repeated.
                        try {
                            support.registerRecovered(token);
                            completeMerge(token,
                                          mergeHandler);
                        } catch (NoSuchInstanceException e) {
                            // This ProcessInstance no longer exists so remove all traces
                            // of this Token
                            handler.removeExchanging(token);
                        } catch (TerminatedInstanceException e) {
                            // Do nothing
                        }
                    }
                    for (final Token token : recoveredTokens.getTransferring()) {
                        try {
                            // Transferring tokens redo the acceptance by the main handler and then
                            // complete the merge.
                            support.registerRecovered(token);
                            initiateMerge(token,
                                          mergeHandler);
                        } catch (NoSuchInstanceException e) {
                            // This ProcessInstance no longer exists so remove all traces
                            // of this Token from the child handler that holds it
                            mergeHandler.remove(token);
                        } catch (TerminatedInstanceException e) {
                            // Do nothing
                        }
                    }
                    for (final Token token : recoveredTokens.getReady()) {
                        try {
                            // Ready tokens rerun the whole merge, starting by marking them
                            // transferring.
                            support.registerRecovered(token);
                            executeMerge(token,
                                         mergeHandler);
                        } catch (NoSuchInstanceException e) {
                            // This ProcessInstance no longer exists so remove all traces
                            // of this Token from the child handler that holds it
                            mergeHandler.initiateDestruction(token);
                            // The instance is gone, so both destruction steps are run for the
                            // token.
                            mergeHandler.completeDestruction(token);
                        } catch (TerminatedInstanceException e) {
                            // Do nothing
                        }
                    }
                }
            }
            // Cleared so that a later addOutgoing call does not recover again.
            recoverable = false;
        }
    }

    /**
     * This is the common method for completing the merge.
     * 
     * @param token <CODE>Token</CODE> the token that is about to be sent to the ultimate destination.
     * @param mergeHandler <CODE>TokenHandler</CODE> the instance to be used for the process.
     */
    private void completeMerge(Token token,
                               TokenHandler mergeHandler) {
        // Order: drop the token from the child handler, mark it ready in the main handler, then
        // schedule the node.
        mergeHandler.remove(token);
        handler.ready(token);
        support.afterUndelegatedReady(token);
    }

    @Override
    public void execute(Token token,
                        TokenTransfer tokenTransfer) {
        // A merge just forwards each token through the single outgoing transfer.
        support.transferToken(token,
                              tokenTransfer);
    }

    @Override
    public String getName() {
        return support.getName();
    }

    /**
     * This method is the prelude to completing the merge.
     * 
     * @param token <CODE>Token</CODE> the token that has been successfully transferred to the next step in the process.
     * @param mergeHandler <CODE>TokenHandler</CODE> the instance to be used for the process.
     */
    private void executeMerge(Token token,
                              TokenHandler mergeHandler) {
        // Same preparation as transferToken: mark the token transferring and clear cached data
        // before it moves into the main handler.
        mergeHandler.transferring(token);
        registrar.clearCachedDataObjects(token);

        initiateMerge(token,
                      mergeHandler);
    }

    /**
     * This instance has several sets of <CODE>TokenTransfer</CODE> objects.
     * Each of these is given to one of set of incoming links to the merge mechanism,
     * each with its own child <CODE>TokenHandler</CODE>.
     *   
     * @return <CODE>List&lt;IncomingTokenTransfer&gt;</CODE> the set of transfer objects.
     */
    private List<IncomingTokenTransfer> getIncomingTransfers() {
        // The count is read only on the first call. Flows added afterwards get no transfer.
        final int incomingTotal;
        if (null == incomingTransfers) {
            incomingTotal = support.getIncomingTotal();

            final List<IncomingTokenTransfer> createdTransfers = new ArrayList<IncomingTokenTransfer>(incomingTotal);
            for (int i = 0; incomingTotal != i; ++i) {
                createdTransfers.add(new IncomingTokenTransfer() {

                    // Each incoming transfer owns a separate child handler, created when that
                    // transfer is built.
                    final TokenHandler mergeHandler = handler.createChild();

                    @Override
                    public Collection<Token> getAwaitingCompletion() throws NonExistentTargetException {
                        return mergeHandler.getAccepted();
                    }

                    @Override
                    public void completedTransfer(Token token) throws NonExistentTargetException {
                        // A token that reaches a child handler is marked ready there and merged at
                        // once.
                        mergeHandler.ready(token);

                        executeMerge(token,
                                     mergeHandler);
                    }

                    @Override
                    public TokenHandler getHandler() {
                        return mergeHandler;
                    }

                    @Override
                    public void initiateTransfer(Token token) throws TokenRefusedException,
                                                              NonExistentTargetException {
                        mergeHandler.accept(token);
                    }

                });
            }
            incomingTransfers = createdTransfers;
        }
        return incomingTransfers;
    }

    /**
     * This method extracts the appropriate transfer mechanism from the internal
     * array.
     * 
     * @param incoming <CODE>SequenceFlow</CODE> the Sequence Flow as seen from the destination.
     * 
     * @return <CODE>TokenTransfer</CODE> the transfer mechanism
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        final int incomingTotal = support.getIncomingTotal();
        // With one flow the support's transfer is used and no child handlers are created.
        if (1 != incomingTotal) {

            final int incomingIndex = support.getIncomingIndex(incoming);
            return getIncomingTransfers().get(incomingIndex);
        } else {
            return support.getTokenTransfer(incoming);
        }
    }

    /**
     * This method initiates (or reenacts) the execution of the merge mechanism.
     * 
     * @param token <CODE>Token</CODE> the token being merged.
     * @param mergeHandler <CODE>TokenHandler</CODE> the tracker for the transfer in progress.
     */
    private void initiateMerge(Token token,
                               TokenHandler mergeHandler) {
        // The token is accepted by the main handler before it is removed from the child handler,
        // so one of the two always records it.
        handler.accept(token);
        completeMerge(token,
                      mergeHandler);
    }

}
