package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This derived class add in functionality to handle multiple instance joins.
 */
public class MultiInstanceJoinGateway
                                 extends
                                 ExtendableJoinGateway {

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
     * @param multipleInstance
     *            The multiple instance multi-plicity of this activity.
     */
    public MultiInstanceJoinGateway(String name,
                                    Registrar registrar,
                                    TokenHandler handler,
                                    ExecutionManager executionManager,
                                    final MultipleInstance multipleInstance) {
        super(name,
              registrar,
              handler,
              executionManager);
        this.multipleInstance = multipleInstance;
    }

    @Override
    protected int getJoinSize(final Token token) {
        // The number of arrivals to wait for is the same per-token size the fork used. Fork and
        // join must share one MultipleInstance so that both see the same width.
        return multipleInstance.size(token);
    }

    @Override
    protected void removeTokenOrder(final List<Token> order) {
        // This is the counterpart of the fork's addTokenOrder on the same MultipleInstance.
        multipleInstance.removeTokenOrder(order);
    };

    private final MultipleInstance multipleInstance;

}
