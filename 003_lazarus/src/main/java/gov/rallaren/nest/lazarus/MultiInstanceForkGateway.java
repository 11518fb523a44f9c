package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This derived class add in functionality to handle the case where the
 * multiple instance multi-plicity is 0.
 */
public class MultiInstanceForkGateway
                                      extends
                                      ExtendableForkGateway {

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
     * @param extender
     *            The extender creating function for this gateway.
     * @param partner
     *            The incoming {@link TokenTransfer} of the joining gateway,
     *            if known.
     * @param multipleInstance
     *            The multiple instance multi-plicity of this activity.
     */
    public MultiInstanceForkGateway(String name,
                                    Registrar registrar,
                                    TokenHandler handler,
                                    ExecutionManager executionManager,
                                    final ExtendableForkGateway.Extender extender,
                                    final TokenTransfer partner,
                                    final MultipleInstance multipleInstance) {
        super(name,
              registrar,
              handler,
              executionManager,
              extender);
        this.multipleInstance = multipleInstance;
        this.partner = partner;
    }

    @Override
    protected void addTokenOrder(final List<Token> tokens) {
        // The order of the forked tokens is handed to the shared MultipleInstance, which the
        // join's removeTokenOrder uses again.
        multipleInstance.addTokenOrder(tokens);
    };

    @Override
    public void execute(final Token token,
                        final TokenTransfer tokenTransfer) {
        // Multiplicity is evaluated per token, so different tokens may fork to different widths.
        final int size = multipleInstance.size(token);
        // For zero instances with a known partner, the fork is skipped and the token goes straight
        // to the join's incoming transfer. Without a partner, the fork runs with a size of 0.
        if (0 == size) {
            if (null != partner) {
                getSupport().transferToken(token,
                                           partner);
                return;
            }
        }
        fork(token,
             tokenTransfer,
             size);
    }

    private final MultipleInstance multipleInstance;

    private TokenTransfer          partner;

}
