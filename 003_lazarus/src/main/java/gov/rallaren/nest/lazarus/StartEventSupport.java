package gov.rallaren.nest.lazarus;

/**
 * This class provides the {@link FlowNodeSupport} for a {@link StartEvent},
 * destroying any recovered token that was ready to execute.
 *
 */
public class StartEventSupport
                              extends
                              FlowNodeSupport {

    /**
     * The sole constructor for this class.
     */
    StartEventSupport(final String name,
                      final Registrar registrar,
                      final TokenHandler handler,
                      final ExecutionManager executionManager,
                      final FlowNodeSupport.NonDeferrable nonDeferrable) {
        super(name,
              registrar,
              handler,
              executionManager,
              nonDeferrable);
        this.handler = handler;
    }

    @Override
    public void recoverReadyExecution(final Token token) {
        // A recovered ready token is discarded rather than executed: its destruction is initiated
        // and then completed at once, in that order.
        handler.initiateDestruction(token);
        handler.completeDestruction(token);
    }

    private final TokenHandler handler;
}
