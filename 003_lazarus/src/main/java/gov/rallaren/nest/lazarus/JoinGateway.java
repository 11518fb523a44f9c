package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This class is the basis for any parallel join gateway
 * that no rules.
 *
 */
public class JoinGateway
    extends ExtendableJoinGateway {

    /**
     * @param name <CODE>String</CODE> Identity of the activity that is responsible for the relevant <CODE>TokenTransfer</CODE>.
     * @param registrar <CODE>Registrar</CODE> Runtime environment for the obtaining <CODE>ProcessInstance</CODE> entires.
     * @param handler <CODE>TokenHandler</CODE> Recovery managing instance
     * @param executionManager <CODE>ExecutionManager</CODE> Runtime environment for the execution threads.
     */
    public JoinGateway(String name,
                       Registrar registrar,
                       TokenHandler handler,
                       ExecutionManager executionManager) {
        super(name,
              registrar,
              handler,
              executionManager);
    }

    /**
     * The join waits for one token per incoming flow, so the token itself does not affect the
     * size.
     */
    @Override
    protected int getJoinSize(Token ignore) {
        return getSupport().getIncomingTotal();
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
        final FlowNodeSupport support = getSupport();
        final int incomingTotal = support.getIncomingTotal();
        // With several flows, each flow gets the transfer at its own index. A flow never added
        // yields index -1.
        if (1 != incomingTotal) {

            final int incomingIndex = support.getIncomingIndex(incoming);
            return getTokenTransfer(incomingIndex);
        } else {
            // A single flow uses the support object's shared transfer.
            return support.getTokenTransfer(incoming);
        }
    }

    @Override
    protected void removeTokenOrder(List<Token> tokens) {
        // No ordering is needed for this class
    }

    /**
     * This is the Interface will be used by <CODE>TokenTransfer</CODE>, the instances, which are returned to the earlier gateways from this
     * instance as their outgoing routing handler.
     *
     */
    interface IncomingTokenTransfer
        extends TokenTransfer {

        /**
         * Gives access to the handler behind each incoming transfer.
         */
        TokenHandler getTokenHandler();

    }

}
