package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a process flow node that passes each token to one of
 * multiple output {@link SequenceFlow}s, selected by evaluating their conditions
 * at the time of execution.
 */
public class SplitGateway
                         implements
                         FlowNode,
                         FlowNodeSupport.NonDeferrable {

    /**
     * The sole constructor for this class.
     *
     * @param name
     *            The name of this process element.
     * @param registrar
     *            The registrar managing all active instances.
     * @param handler
     *            The handler for Tokens associated with this gateway.
     * @param executionManager
     *            The manager of all threads executing.
     */
    public SplitGateway(final String name,
                        final Registrar registrar,
                        final TokenHandler handler,
                        final ExecutionManager executionManager) {
        support = new FlowNodeSupport(name,
                                      registrar,
                                      handler,
                                      executionManager,
                                      this);
    }

    @Override
    public void addIncoming(final SequenceFlow incoming) {
        support.addIncoming(incoming);
    }

    @Override
    public void addOutgoing(final List<SequenceFlow> outgoing) {
        // A single outgoing flow must be unconditional. It is also given to support.addOutgoing
        // and is then handled below as the default.
        if (1 == outgoing.size()) {
            final SequenceFlow outgoingFlow = outgoing.get(0);
            final ConditionExpression expression = outgoingFlow.getExpression();
            if (null != expression) {
                throw new IllegalArgumentException("Single output flow can not be conditional");
            }
            support.addOutgoing(outgoing);
        }
        // There is one slot per flow, in the given order, with null marking the default's slot, so
        // conditions are tried in flow order.
        outgoingTransfers = new ArrayList<ConditionalTransfer>(outgoing.size());
        for (final SequenceFlow outgoingFlow : outgoing) {
            final ConditionExpression expression = outgoingFlow.getExpression();
            if (null == expression) {
                // Exactly one unconditional flow is allowed: a second one throws here, and having
                // none throws after the loop. defaultTransfer is never reset, so a later call that
                // has a default also throws.
                if (null != defaultTransfer) {
                    throw new IllegalStateException("Default output flow already defined for \"" + support.getName()
                            + "\"");
                }
                defaultTransfer = outgoingFlow.getTokenTransfer();
                outgoingTransfers.add(null);
            } else {
                outgoingTransfers.add(new ConditionalTransfer(outgoingFlow.getExpression(),
                                                              outgoingFlow.getTokenTransfer()));
            }
        }
        if (null == defaultTransfer) {
            throw new IllegalStateException("No default output flow defined");
        }
        if (recoverable) {
            for (final ConditionalTransfer conditionalTransfer : outgoingTransfers) {
                if (null != conditionalTransfer) {
                    support.getRegisteredRecoveredTokens(conditionalTransfer.tokenTransfer);
                }
            }
            // Tokens recovered mid-transfer are routed again by evaluating the conditions anew, so
            // a condition that now evaluates differently sends them elsewhere. Ready tokens are
            // executed again.
            final TokenHandler.RecoveredTokens recoveredTokens = support.getRegisteredRecoveredTokens(defaultTransfer);
            if (null != recoveredTokens) {
                for (final Token token : recoveredTokens.getTransferring()) {
                    support.recoverPendingTransfer(token,
                                                   selectTransfer(token));
                }
                for (final Token token : recoveredTokens.getReady()) {
                    support.recoverReadyExecution(token);
                }
            }
            // Recovery runs at most once, on the first addOutgoing call that gets this far.
            recoverable = false;
        }
    }

    @Override
    public void execute(final Token token,
                        final TokenTransfer tokenTransfer) {
        // Before addOutgoing has set outgoingTransfers, the token passes to the supplied transfer
        // unchanged.
        if (null == outgoingTransfers) {
            support.transferToken(token,
                                  tokenTransfer);
        } else {
            support.transferToken(token,
                                  selectTransfer(token));
        }
    }

    /**
     * Returns the {@link TokenTransfer} of the first outgoing flow whose
     * condition holds for the supplied token, otherwise the default one.
     * 
     * @param token
     *            The {@link Token} against which the conditions are
     *            evaluated.
     * @return the {@link TokenTransfer} to use for the supplied token.
     */
    private TokenTransfer selectTransfer(final Token token) {
        for (final ConditionalTransfer candidate : outgoingTransfers) {
            if (null != candidate) {
                // The first true condition wins, and later conditions are not evaluated for this
                // token.
                if (candidate.expression.evaluate(token)) {
                    return candidate.tokenTransfer;
                }
            }
        }
        return defaultTransfer;

    }

    @Override
    public String getName() {
        return support.getName();
    }

    @Override
    public TokenTransfer getTokenTransfer(final SequenceFlow incoming) {
        return support.getTokenTransfer(incoming);
    }

    private class ConditionalTransfer {

        ConditionalTransfer(final ConditionExpression expression,
                            final TokenTransfer tokenTransfer) {
            this.expression = expression;
            this.tokenTransfer = tokenTransfer;
        }

        ConditionExpression expression;

        TokenTransfer       tokenTransfer;
    }

    private TokenTransfer               defaultTransfer;

    private List<ConditionalTransfer>   outgoingTransfers;

    /**
     * This stays true until the first addOutgoing call has replayed the recovered tokens.
     */
    private boolean                     recoverable = true;

    private final FlowNodeSupport       support;

}
