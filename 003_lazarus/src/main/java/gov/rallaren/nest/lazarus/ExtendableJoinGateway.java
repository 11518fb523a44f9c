package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This abstract class represents a Join of one or more branches of a @{@link ProcessDefinition} into a single branch.
 * <p>
 * The number of incoming branches can change dynamically from the start of the branch.
 */
abstract public class ExtendableJoinGateway implements FlowNode,
                                            FlowNodeSupport.NonDeferrable {

    /**
     * This interface provide the {@link TokenHandler} associated with the {@link TokenTransfer}.
     */
    interface IncomingTokenTransfer extends TokenTransfer {

        /**
         * This method returns the {@link TokenHandler} associated with the incoming {@link TokenTransfer}.
         * 
         * @return the associated {@link TokenHandler}.
         */
        TokenHandler getTokenHandler();

    }

    /**
     * The static empty {@link Collection} used in conjunction with {@link TokenHandler#recover(Collection)}.
     */
    private static final Collection<Token> EMPTY_LIST = new ArrayList<Token>();

    /**
     * The {@link ExecutionManager} used to manage asynchronous processing.
     */
    private final ExecutionManager executionManager;

    /**
     * Flows seen at the join point. For the present it is assumed that the tokens are joined as soon as all have
     * arrived.
     */
    private final Map<Token,
                      List<Token>> flowsSeen = new HashMap<Token,
                                                           List<Token>>();

    /**
     * The {@link TokenHandler} to which this gateway has been assigned.
     */
    private final TokenHandler handler;

    /**
     * The {@link TokenHandler}s and their {@link TokenTransfer}s for each of the incoming {@link TokenTransfer}s.
     */
    private final List<IncomingTokenTransfer> incomingTransfers = new ArrayList<IncomingTokenTransfer>();

    /**
     * Map of the joined process instances to the first token to join.
     */
    private final Map<ProcessInstance,
                      Token> processProxies = new HashMap<ProcessInstance,
                                                          Token>();

    /**
     * Flag indicating whether this {@link ExtendableJoinGateway} need recovery.
     */
    private boolean recoverable = true;

    /**
     * The {@link FlowNodeSupport} class supporting the actual operations required of a {@link FlowNode}.
     */
    private final FlowNodeSupport support;

    /**
     * Constructor.
     * 
     * @param name             the name of the @{@link FlowNode}.
     * @param registrar        the {@link Registrar} used to register/de-register @{@link Token}s.
     * @param handler          the {@link TokenHandler} to use to control the flow of {@link Token}s through this
     *                         {@link FlowNode} element.
     * @param executionManager the {@link ExecutionManager} to be used for all asynchronous processing.
     */
    public ExtendableJoinGateway(String name,
                                 Registrar registrar,
                                 TokenHandler handler,
                                 ExecutionManager executionManager) {
        this.executionManager = executionManager;
        this.handler = handler;
        support = new FlowNodeSupport(name,
                                      registrar,
                                      handler,
                                      executionManager,
                                      this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addIncoming(SequenceFlow)
     */
    @Override
    public void addIncoming(SequenceFlow incoming) {
        support.addIncoming(incoming);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addOutgoing(List)
     */
    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {
        // Recovery is tied to the wiring of the outgoing flows and runs only once.
        support.addOutgoing(outgoing,
                            false);
        if (recoverable) {
            List<? extends TokenHandler> children = handler.recoverChildren(false);
            // This creates a transfer for every incoming flow before replay, so child i lines up
            // with incoming flow i.
            ensureIncomingTransfers(children.size());
            support.recover();
            int index = 0;
            for (TokenHandler joinHandler : children) {
                // The shared empty collection is passed and must never be modified.
                TokenHandler.RecoveredTokens recoveredTokens = joinHandler.recover(EMPTY_LIST);
                if (null != recoveredTokens) {
                    for (Token token : recoveredTokens.getReady()) {
                        try {
                            // The token is re-registered and then replayed through the join step
                            // with its incoming index.
                            support.registerRecovered(token);
                            afterUndelegatedReady(token,
                                                  index);
                        } catch (NoSuchInstanceException e) {
                            joinHandler.initiateDestruction(token);
                            joinHandler.completeDestruction(token);
                        } catch (TerminatedInstanceException e) {
                            // do not handle the token.
                        }
                    }
                }
                // The index advances even when a child yields nothing, so later children keep
                // their flow position.
                ++index;
            }
            recoverable = false;
        }
    }

    /**
     * This method is called after the {@link Token} to be proceeded with has been placed in the immediate, decoupled
     * begin token list.
     * 
     * @param token the {@link Token} which has now be decoupled from the process.
     * @param index the index of the incoming {@link SequenceFlow} over which the {@link Token} was received.
     */
    private void afterUndelegatedReady(final Token token,
                                       final int index) {
        // The join work runs through the execution manager rather than on the caller's thread.
        executionManager.execute(new Runnable() {
            @Override
            public void run() {
                // The proxy is the first token of this process instance to reach the join. It keys
                // the slots in flowsSeen.
                Token proxy = getProxy(token);

                List<Token> tokensToJoin = getTokensToJoin(index,
                                                           token,
                                                           proxy);
                // Null means either other flows are still missing or this flow's slot was already
                // filled.
                if (null == tokensToJoin) {
                    return;
                }
                removeTokenOrder(tokensToJoin);
                Token joinedToken = handler.joinBegin(tokensToJoin);
                List<Token> joinedTokenAsList = new ArrayList<Token>(1);
                joinedTokenAsList.add(joinedToken);
                TerminatedInstanceException terminatedInstanceException = null;
                try {
                    // The joined token is marked ready only if registration against the proxy
                    // succeeds.
                    support.register(joinedTokenAsList,
                                     proxy);
                    handler.ready(joinedToken);
                } catch (TerminatedInstanceException e) {
                    terminatedInstanceException = e;
                }
                // The cleanup runs even for a terminated instance, so the next arrival for that
                // instance starts a fresh join. Both maps are changed under the locks that guard
                // them elsewhere.
                synchronized (flowsSeen) {
                    flowsSeen.remove(proxy);
                }
                synchronized (processProxies) {
                    processProxies.remove(support.getProcessInstance(proxy));
                }
                int i = -1;
                for (Token incomingToken : tokensToJoin) {
                    // Token i is disposed with the handler of incoming transfer i. This relies on
                    // tokensToJoin being ordered by incoming flow index.
                    TokenHandler incomingHandler = incomingTransfers.get(++i)
                                                                    .getTokenHandler();
                    support.dispose(incomingToken,
                                    incomingHandler);
                }
                // joinEnd is always called, before the terminated case returns.
                handler.joinEnd(joinedToken);
                if (null != terminatedInstanceException) {
                    // The joined token was never registered or made ready, so it is only removed
                    // from the handler; the incoming tokens were disposed above.
                    if (!terminatedInstanceException.getPreserve()) {
                        handler.removeAccepted(joinedToken);
                    }
                    return;
                }
                // The joined token proceeds only when it was registered.
                support.afterUndelegatedReady(joinedToken);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNodeSupport.NonDeferrable#execute(Token,TokenTransfer)
     */
    @Override
    public void execute(Token token,
                        TokenTransfer tokenTransfer) {
        support.transferToken(token,
                              tokenTransfer);
    }

    /**
     * This method is called to ensure there are enough {@link TokenTransfer}s for the max newly added incoming
     * {@link SequenceFlow}s.
     * 
     * @param max the new maximum index for the incoming {@link SequenceFlow}s to consider.
     */
    private void ensureIncomingTransfers(int max) {
        synchronized (incomingTransfers) {
            // When max reaches the current size, transfers are added up to the node's full
            // incoming total, not just up to max. Example: size 2, max 2, total 4 adds indices 2
            // and 3.
            if (max >= incomingTransfers.size()) {
                int incomingTotal = support.getIncomingTotal();
                for (int i = incomingTransfers.size(); incomingTotal != i; ++i) {
                    // Each transfer captures its own index, so a completed transfer reports the
                    // flow it came from.
                    final int index = i;
                    incomingTransfers.add(new IncomingTokenTransfer() {
                        // Each incoming transfer owns a child handler, created together with the
                        // transfer.
                        final TokenHandler joinHandler = handler.createChild();

                        @Override
                        public Collection<Token> getAwaitingCompletion() throws NonExistentTargetException {
                            // These transfers never report tokens awaiting completion.
                            return new ArrayList<Token>();
                        }

                        @Override
                        public void completedTransfer(Token token) throws NonExistentTargetException {
                            // The child handler is marked ready before the join step, which runs
                            // asynchronously.
                            joinHandler.ready(token);
                            afterUndelegatedReady(token,
                                                  index);
                        }

                        @Override
                        public TokenHandler getTokenHandler() {
                            return joinHandler;
                        }

                        @Override
                        public void initiateTransfer(Token token) throws TokenRefusedException,
                                                                  NonExistentTargetException {
                            joinHandler.accept(token);
                        }
                    });
                }
            }
        }
    }

    /**
     * This method returns the number of {@link Token}s needed to be joined by this {@link ExtendableJoinGateway} before
     * the next stage in the {@link ProcessDefinition} can proceed.
     * 
     * @param token the {@link Token} that has reached the join.
     * 
     * @return the number of {@link Token}s to be joined.
     */
    abstract protected int getJoinSize(Token token);

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getName()
     */
    @Override
    public String getName() {
        return support.getName();
    }

    /**
     * This method is called to get the first {@link Token} in the {@link ProcessInstance} to have arrived a the join.
     * 
     * @param token the {@link Token} that has reached the join.
     * 
     * @return the first {@link Token} to arrive.
     */
    private Token getProxy(Token token) {
        // Under the lock, two concurrent first arrivals for one instance agree on a single proxy.
        ProcessInstance instance = support.getProcessInstance(token);
        synchronized (processProxies) {
            Token proxy = processProxies.get(instance);
            if (null == proxy) {
                processProxies.put(instance,
                                   token);
                return token;
            }
            return proxy;
        }
    }

    /**
     * @return the support
     */
    protected final FlowNodeSupport getSupport() {
        return support;
    }

    /**
     * This method is called to get the {@link Token}s which need to be joined before the {@link ProcessInstance} can
     * continue. If the {@link Token}s are not yet ready to be joined {@code null} is returned. If they are ready to be
     * joined, then they are returned in the order of their incoming {@link SequenceFlow}s.
     * 
     * @param index the index of the incoming {@link SequenceFlow} over which the {@link Token} was received.
     * @param token the {@link Token} passing through the join.
     * @param proxy the first {@link Token} in the {@link ProcessInstance} to arrived at the join.
     * 
     * @return the {@link List} of {@link Token}s ready to be joined.
     */
    private List<Token> getTokensToJoin(int index,
                                        Token token,
                                        Token proxy) {
        List<Token> tokensToJoin;
        synchronized (flowsSeen) {
            List<Token> seen = flowsSeen.get(proxy);
            if (null == seen) {
                tokensToJoin = new ArrayList<Token>();
                // The slot list is sized by the join size of the first arrival and filled with
                // nulls. Example: size 3 gives [null, null, null]. An arrival on flow 1 then gives
                // [null, t, null].
                for (int i = 0; getJoinSize(token) != i; ++i) {
                    tokensToJoin.add(null);
                }
                flowsSeen.put(proxy,
                              tokensToJoin);
            } else {
                tokensToJoin = seen;
            }
            // The index must be below the join size. A second token for an occupied slot returns
            // null and is not recorded.
            Token existingToken = tokensToJoin.get(index);
            if (null != existingToken) {
                return null;
            }
            tokensToJoin.set(index,
                             token);
            if (!readyToJoin(tokensToJoin)) {
                return null;
            }
            // The caller receives the same list stored in flowsSeen and removes it itself.
            return tokensToJoin;
        }
    }

    /**
     * This method is called to get the {@link TokenTransfer} associated with the arriving {@code incoming} Sequence
     * Flow.
     * 
     * @param incomingIndex the index of the incoming {@link SequenceFlow}.
     * 
     * @return the {@code incoming} {@link TokenTransfer}.
     */
    protected TokenTransfer getTokenTransfer(int incomingIndex) {
        // Transfers are created up to the requested index before it is read.
        ensureIncomingTransfers(incomingIndex);
        return incomingTransfers.get(incomingIndex);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getTokenTransfer(SequenceFlow)
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        int incomingIndex = support.getIncomingIndex(incoming);
        return getTokenTransfer(incomingIndex);
    }

    /**
     * This method is called to determine if enough {@link Token}s have arrived to cross the join.
     * 
     * @param seen the {@link Token}s seen so far at the join.
     * 
     * @return {@code true} if the {@link Token}s seen so far at the join can be crossed.
     */
    private boolean readyToJoin(List<Token> seen) {
        for (Token token : seen) {
            // Any empty slot means the join is still waiting.
            if (null == token) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method is called to remove the {@link List} of {@link Token}s from the list of order {@link Token}s at a
     * higher level implementation.
     * 
     * @param order the {@link List} of {@link Token}s to be removed from the order.
     */
    abstract protected void removeTokenOrder(List<Token> order);

    /**
     * This method returns a {@link TokenTransfer} representing where there are no incoming {@link SequenceFlow}s.
     * @return a {@link TokenTransfer} representing zero incoming {@link SequenceFlow}s.
     */
    TokenTransfer zeroIncomingFlows() {
        // With no incoming flows, tokens bypass the join step and go straight to the gateway's own
        // handler. Recovery is rejected.
        return new TokenTransfer() {

            @Override
            public Collection<Token> getAwaitingCompletion() throws NonExistentTargetException {
                throw new UnsupportedOperationException("Recovery is not yet supported");
            }

            @Override
            public void completedTransfer(Token token) throws NonExistentTargetException {
                handler.ready(token);
                support.afterUndelegatedReady(token);
            }

            @Override
            public void initiateTransfer(Token token) throws TokenRefusedException,
                                                      NonExistentTargetException {
                handler.accept(token);
            }

        };

    }

}
