package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class represents a Fork of a flow to one or more branches of a @{@link ProcessDefinition}.
 * <p>
 * The number of outgoing branches can be extended dynamically.
 *
 */
abstract public class ExtendableForkGateway implements FlowNode,
                                            FlowNodeSupport.NonDeferrable {

    /**
     * This interface defines the operations that an extender of a fork needs to provide.
     */
    interface Extender {
        
        /**
         * This method is called by this object to extend the outgoing Sequence Flows. The
         * {@link List} of {@link SequenceFlow}s, of the length indicated, is returned.
         * 
         * @param length the number of additional outgoing Sequence Flows required.
         * 
         * @return the {@link List} of additional {@link SequenceFlow}s.
         */
        public List<SequenceFlow> getOutgoing(int length);
        
    }

    /**
     * This extender of the fork.
     */
    private final Extender extender;

    /**
     * The {@link TokenHandler} to which this gateway has been assigned.
     */
    private final TokenHandler handler;

    /**
     * The {@link TokenHandler}s for each of the outgoing Sequence Flows. Maintained as a {@link List}
     * to use {@link List#subList(int, int)} to get the required associated {@link TokenHandler}s.
     */
    private final List<TokenHandler> outgoingHandlers = new ArrayList<TokenHandler>();

    /**
     * The {@link TokenTransfer}s associated with the outgoing {@link SequenceFlow Sequence Flows} going into
     * other @{@link FlowNode}s.
     */
    private final List<TokenTransfer> outgoingTransfers = new ArrayList<TokenTransfer>();

    /**
     * The flag indicate whether the {@link ExtendableForkGateway} may need to be recovered.
     */
    private boolean recoverable = true;

    /**
     * The {@link FlowNodeSupport} class supporting the actual operations required of a
     * {@link FlowNode}.
     */
    private final FlowNodeSupport support;

    /**
     * Constructor.
     * 
     * @param name             the name of the @{@link FlowNode}.
     * @param registrar        the {@link Registrar} used to register/de-register @{@link Token}s.
     * @param handler          the {@link TokenHandler} to use to control the flow of
     *                         {@link Token}s through this @{@link FlowNode} element.
     * @param executionManager the {@link ExecutionManager} to be used for all asynchronous
     *                         processing.
     * @param extender         the {@link Extender} used to add outgoing Sequence Flows.
     */
    public ExtendableForkGateway(String name,
                                 Registrar registrar,
                                 TokenHandler handler,
                                 ExecutionManager executionManager,
                                 Extender extender) {
        this.extender = extender;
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
        // The outgoingHandlers lock guards both lists. They stay index-aligned: handler i and
        // transfer i always belong to the same outgoing flow.
        synchronized (outgoingHandlers) {
            for (SequenceFlow outgoingFlow : outgoing) {
                outgoingHandlers.add(handler.createChild());
                outgoingTransfers.add(outgoingFlow.getTokenTransfer());
            }
            // recover is called after every extension, but it only does work while the recoverable
            // flag is still set.
            recover();
        }
    }

    /**
     * This method is used to add an ordering to the tokens.
     * 
     * @param order The ordering of the {@link Token}s given to the {@link TokenHandler#fork(Token, List)}.
     */
    abstract protected void addTokenOrder(List<Token> order);

    /**
     * This method is called to fork a {@link Token} from this gateway, when the existing outgoing {@link TokenHandler}s
     * are augmented with the required number that are needed.
     * 
     * @param token         the {@link Token} that is going to be forked.
     * @param tokenTransfer the {@link TokenTransfer} used by the gateway.
     * @param size          the result size of length of the outgoing {@link TokenHandler}s required.
     */
    protected final void fork(Token token,
                              TokenTransfer tokenTransfer,
                              int size) {

        List<Token> tokens;
        synchronized (outgoingHandlers) {
            // Example: with size 5 and 3 handlers, the extender is asked for 2 more flows. Zero or
            // a negative value means the existing handlers suffice.
            int shortfall = size - outgoingHandlers.size();
            if (shortfall > 0) {
                List<SequenceFlow> outgoing = extender.getOutgoing(shortfall);
                addOutgoing(outgoing);
            }
            // Only the first size handlers are used, so forked token i pairs with handler i. This
            // happens under the lock so the list cannot grow mid-fork.
            tokens = handler.fork(token,
                                  outgoingHandlers.subList(0,
                                                           size));
        }
        // The ordering is recorded outside the lock, after the forked tokens exist.
        addTokenOrder(tokens);
        try {
            // The forked tokens are registered against the parent before the parent is disposed.
            support.register(tokens,
                             token);
        } catch (TerminatedInstanceException e) {
            // do not handle the token.
            int index = -1;
            for (Token forkToken : tokens) {
                // The index is pre-incremented from -1, so the first token uses index 0. The forks
                // were never registered, so only their handlers destroy them.
                TokenHandler forkHandler = outgoingHandlers.get(++index);
                forkHandler.initiateDestruction(forkToken);
                forkHandler.completeDestruction(forkToken);
            }
            if (!e.getPreserve()) {
                support.dispose(token);
            }
            return;
        }
        // The parent is disposed only after its forks are registered. Each fork then moves along
        // the flow at its own index.
        support.dispose(token);
        int index = -1;
        for (Token forkToken : tokens) {
            TokenHandler forkHandler = outgoingHandlers.get(++index);
            TokenTransfer forkTransfer = outgoingTransfers.get(index);
            support.transferToken(forkToken,
                                  forkHandler,
                                  forkTransfer);
        }
    }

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
     * @return the support
     */
    protected final FlowNodeSupport getSupport() {
        return support;
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getTokenTransfer(SequenceFlow)
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        return support.getTokenTransfer(incoming);
    }

    /**
     * This method is called to initiate the recovery of tokens which were handled by this gateway prior to the death of
     * the process instance.
     */
    public void recover() {
        if (recoverable) {
            // The flag is cleared first, so the addOutgoing below does not recover the children a
            // second time.
            recoverable = false;
            List<? extends TokenHandler> children = handler.recoverChildren(true);
            synchronized (outgoingHandlers) {
                // If more children are recovered than flows are known, the extender supplies the
                // missing flows so every child has a transfer at the same index.
                int shortfall = children.size() - outgoingHandlers.size();
                if (shortfall > 0) {
                    List<SequenceFlow> outgoing = extender.getOutgoing(shortfall);
                    addOutgoing(outgoing);
                }
            }
            int index = -1;
            for (TokenHandler forkHandler : children) {
                // Child i is paired with outgoing transfer i. The recovered handler is used in
                // place of the one created in addOutgoing.
                TokenTransfer forkTransfer = outgoingTransfers.get(++index);
                recover(forkHandler,
                        forkTransfer);
            }
            // The gateway's own recovery runs after all children.
            support.recover();
        }
    }

    /**
     * This method is called to complete the recovery of tokens which were handled by this gateway prior to the death of
     * the process instance.
     *
     * @param tokenHandler  the {@link TokenHandler} to be recovered.
     * @param tokenTransfer the {@link TokenTransfer} associated with the {@link TokenHandler}.
     */
    private void recover(TokenHandler tokenHandler,
                         TokenTransfer tokenTransfer) {
        TokenHandler.RecoveredTokens recoveredTokens = support.getRegisteredRecoveredTokens(tokenHandler,
                                                                                            tokenTransfer);
        // A null result means this child has nothing to recover.
        if (null == recoveredTokens) {
            return;
        }
        // Tokens caught mid-transfer resume that transfer. Ready tokens are re-registered and then
        // transferred from the start.
        for (Token token : recoveredTokens.getTransferring()) {
            support.recoverPendingTransfer(token,
                                           tokenHandler,
                                           tokenTransfer);
        }
        for (Token token : recoveredTokens.getReady()) {
            try {
                support.registerRecovered(token);
                support.transferToken(token,
                                      tokenHandler,
                                      tokenTransfer);
            } catch (NoSuchInstanceException e) {
                // If the instance no longer exists, the token is destroyed in two steps: initiate,
                // then complete, in the child handler that holds it.
                tokenHandler.initiateDestruction(token);
                tokenHandler.completeDestruction(token);
            } catch (TerminatedInstanceException e) {
                // do not handle the token.
            }
        }
    }

}
