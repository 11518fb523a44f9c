package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a process flow node that splits a single input into
 * multiple output {@link SequenceFlow}s.
 */
public class ParallelGateway
                            implements
                            FlowNode {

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
    public ParallelGateway(final String name,
                           final Registrar registrar,
                           final TokenHandler handler,
                           final ExecutionManager executionManager) {
        final String forkName;
        if (null == name) {
            forkName = null;
        } else {
            forkName = name + " (fork)";
        }
        // Fork and join get separate child handlers, "fork" and "join", so their tokens are
        // tracked apart.
        this.fork = new ForkGateway(forkName,
                                    registrar,
                                    handler.createHandler("fork"),
                                    executionManager);
        final String joinName;
        if (null == name) {
            joinName = null;
        } else {
            joinName = name + " (join)";
        }
        this.join = new JoinGateway(joinName,
                                    registrar,
                                    handler.createHandler("join"),
                                    executionManager);
        this.name = name;
    }

    @Override
    public void addIncoming(final SequenceFlow incoming) {
        // Incoming flows land on the join, so tokens are first joined and then forked.
        join.addIncoming(incoming);
    }

    @Override
    public void addOutgoing(final List<SequenceFlow> outgoing) {
        fork.addOutgoing(outgoing);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TokenTransfer getTokenTransfer(final SequenceFlow incoming) {
        // The internal join-to-fork flow is created on the first call only, and the flow field
        // doubles as the guard. Constructing it registers it as an incoming flow of the fork.
        if (null == flow) {
            flow = new SequenceFlow(fork);
            final List<SequenceFlow> outgoing = new ArrayList<SequenceFlow>(1);
            outgoing.add(flow);
            join.addOutgoing(outgoing);
        }
        return join.getTokenTransfer(incoming);
    }

    private final ForkGateway fork;

    private final JoinGateway join;

    private final String      name;

    SequenceFlow              flow;

}
