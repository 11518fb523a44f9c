package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This class represents an End Event in a @{@link ProcessDefinition}. <br/>
 * <br/>
 * An End Event indicates the point in the process where the @{@link Token} needs to be destroyed.
 * 
 */
public class EndEvent implements FlowNode, FlowNodeSupport.NonDeferrable {

    /**
     * The flag indicate whether the {@link EndEvent} may need to be recovered.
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
     * @param name             the name of the {@link FlowNode}.
     * @param registrar        the {@link Registrar} used to register/de-register {@link Token}s.
     * @param handler          the {@link TokenHandler} to use to control the flow of
     *                         {@link Token}s through this {@link FlowNode} element.
     * @param executionManager the {@link ExecutionManager} to be used for all asynchronous
     *                         processing.
     */
    public EndEvent(String name,
                    Registrar registrar,
                    TokenHandler handler,
                    ExecutionManager executionManager) {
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
        // End events only consume tokens, so wiring any outgoing flow fails immediately.
        throw new UnsupportedOperationException("End Events can not have outgoing Sequence Flows");
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNodeSupport.NonDeferrable#execute(Token,TokenTransfer)
     */
    @Override
    public void execute(Token token,
                        TokenTransfer tokenTransfer) {
        // The token is disposed here and tokenTransfer is ignored, so a token never leaves an end
        // event.
        support.dispose(token);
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

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getTokenTransfer(SequenceFlow)
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        TokenTransfer result = support.getTokenTransfer(incoming);
        // Recovery runs once, on the first request for an incoming transfer. The flag is then
        // cleared, so wiring further incoming flows does not recover again.
        if (recoverable) {
            support.recover();
            recoverable = false;
        }
        return result;
    }

}
