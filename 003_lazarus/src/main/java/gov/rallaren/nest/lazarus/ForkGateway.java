package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This class is the basis for any parallel gateway
 * that no rules.
 *
 */
public class ForkGateway
    extends ExtendableForkGateway {

    /**
     * Set in addOutgoing. A value of 1 sends tokens straight through; any other value is the
     * number of forked tokens.
     */
    private int outgoingSize;

    public ForkGateway(String name,
                       Registrar registrar,
                       TokenHandler handler,
                       ExecutionManager executionManager) {
        super(name,
              registrar,
              handler,
              executionManager,
              null);
    }

    @Override
    protected void addTokenOrder(List<Token> tokens) {
        // No ordering is needed for this class
    }

    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {

        // Requires a non-null list. The size is stored before delegating so that execute can
        // choose its path.
        outgoingSize = outgoing.size();
        // With a single flow, the support object owns the transfer and its recovery.
        if (1 == outgoing.size()) {
            // For single flows, we can just let this class's FlowNodeSupport
            // handling everything
            getSupport().addOutgoing(outgoing);
        } else {
            super.addOutgoing(outgoing);
        }
    }

    @Override
    public void execute(Token token,
                        TokenTransfer tokenTransfer) {
        // With one flow the token passes straight through instead of being forked.
        if (1 == outgoingSize) {
            getSupport().transferToken(token,
                                      tokenTransfer);
        } else {
            fork(token,
                 tokenTransfer,
                 outgoingSize);
        }
    }

}
