/*
 * Marks the point where a process instance begins. Start requests and outgoing flows are delegated
 * to a StartEventSupport, and any attempt to route a flow into this node is rejected. Tokens
 * executed here pass to the transfer they arrived with. Because that support overrides ready-token
 * recovery, a recovered token that was ready to run here is destroyed rather than executed again.
 */
package gov.rallaren.nest.lazarus;

import java.util.List;
import java.util.Map;

/**
 * This class represents a process element that starts a process instance.
 */
public class StartEvent
                       implements
                       FlowNode,
                       FlowNodeSupport.NonDeferrable,
                       Startable {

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
    public StartEvent(final String name,
                      final Registrar registrar,
                      final TokenHandler handler,
                      final ExecutionManager executionManager) {
        // This node is handed in as the NonDeferrable callback; the field is typed as
        // FlowNodeSupport but holds the start-specific subclass.
        this.support = new StartEventSupport(name,
                                             registrar,
                                             handler,
                                             executionManager,
                                             this);
    }

    @Override
    public void addIncoming(final SequenceFlow incoming) {
        // The SequenceFlow constructor calls addIncoming on its target, so creating any flow that
        // targets a start event throws here.
        throw new UnsupportedOperationException("Start Events can not have incoming Sequence Flows");
    }

    @Override
    public void addOutgoing(final List<SequenceFlow> outgoing) {
        support.addOutgoing(outgoing);
    }

    @Override
    public void execute(final Token token,
                        final TokenTransfer tokenTransfer) {
        support.transferToken(token,
                              tokenTransfer);
    }

    @Override
    public String getName() {
        return support.getName();
    }

    @Override
    public TokenTransfer getTokenTransfer(final SequenceFlow incoming) {
        // Since no incoming flow can be attached, no transfer into this node is ever handed out.
        throw new UnsupportedOperationException("Start Events can not have incoming Sequence Flows");
    }

    @Override
    public ProcessInstance start(final String label,
                                 final Map<String, Object> initialValues,
                                 final ProcessDefinition processDefinition) {
        return support.start(label,
                             initialValues,
                             processDefinition);
    }

    @Override
    public ProcessInstance start(final String label,
                                 final Map<String, Object> initialValues,
                                 final ProcessDefinition processDefinition,
                                 final Preparation preparation,
                                 final Token token) {
        // Same as the three-argument start, but it also forwards the preparation callback and the
        // initial token to the support.
        return support.start(label,
                             initialValues,
                             processDefinition,
                             preparation,
                             token);
    }

    private final FlowNodeSupport support;
}
