/*
 * Runs one activity definition as several parallel instances by pairing a fork gateway with a join
 * gateway. Incoming flows attach to the fork and outgoing flows attach to the join. The fork calls
 * back into getOutgoing through the Extender interface to get one fresh Activity per instance,
 * each wired to feed the join. The join is built first because the fork takes the join's
 * zero-incoming transfer as its partner, which it uses to pass a token straight to the join when
 * the instance count is zero. Both gateways share the same MultipleInstance, registrar and
 * execution manager.
 */
package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a process flow node that has associated multiple
 * instance markers.
 */
public class MultiInstanceActivity
                                  implements
                                  FlowNode,
                                  ExtendableForkGateway.Extender {

    /**
     * The sole constructor for this class.
     *
     * @param name
     *            The name of this process element.
     * @param multipleInstance
     *            The multiple instance multi-plicity of this activity.
     * @param registrar
     *            The registrar managing all active instances.
     * @param handler
     *            The handler for Tokens associated with this gateway.
     * @param executionManager
     *            The manager of all threads executing.
     * @param activityDefinition
     *            The definition of the activities to place at the end of the
     *            outgoing {@link SequenceFlow}s.
     */
    public MultiInstanceActivity(final String name,
                                 final MultipleInstance multipleInstance,
                                 final Registrar registrar,
                                 final TokenHandler handler,
                                 final ExecutionManager executionManager,
                                 final Activity.ActivityDefinition activityDefinition) {
        this.activityDefinition = activityDefinition;
        this.executionManager = executionManager;
        this.handler = handler;
        // A null name stays null for both gateways; otherwise a name such as "Review" yields
        // "Review (mi-join)" here and "Review (mi-fork)" for the fork.
        final String joinName;
        if (null == name) {
            joinName = null;
        } else {
            joinName = name + " (mi-join)";
        }
        this.join = new MultiInstanceJoinGateway(joinName,
                                                 registrar,
                                                 handler.createHandler("join"),
                                                 executionManager,
                                                 multipleInstance);
        final String forkName;
        if (null == name) {
            forkName = null;
        } else {
            forkName = name + " (mi-fork)";
        }
        this.fork = new MultiInstanceForkGateway(forkName,
                                                 registrar,
                                                 handler.createHandler("fork"),
                                                 executionManager,
                                                 this,
                                                 join.zeroIncomingFlows(),
                                                 multipleInstance);
        this.name = name;
        this.registrar = registrar;
    }

    @Override
    public void addIncoming(final SequenceFlow incoming) {
        fork.addIncoming(incoming);
    }

    @Override
    public void addOutgoing(final List<SequenceFlow> outgoing) {
        join.addOutgoing(outgoing);
        // The fork is recovered only here, after the join has received its outgoing flows, so a
        // node whose addOutgoing is never called never triggers fork recovery.
        fork.recover();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<SequenceFlow> getOutgoing(final int shortfall) {
        // Builds shortfall new instances. For 3 it creates three Activities and three flows into
        // the join, and returns three flows into those Activities. A value of 0 yields an empty
        // list, and a negative value makes the ArrayList constructor throw
        // IllegalArgumentException.
        final List<SequenceFlow> result = new ArrayList<>(shortfall);
        for (int i = 0; shortfall != i; i += 1) {
            // Constructing a SequenceFlow registers it as incoming on its target, so this flow is
            // already attached to the join before the activity receives it as its outgoing list.
            final SequenceFlow flow = new SequenceFlow(join);
            // Every instance shares this node's name and definition but gets its own child token
            // handler.
            final Activity activity = new Activity(name,
                                                   registrar,
                                                   handler.createChild(),
                                                   executionManager,
                                                   activityDefinition);
            final List<SequenceFlow> outgoing = new ArrayList<>(1);
            outgoing.add(flow);
            activity.addOutgoing(outgoing);
            result.add(new SequenceFlow(activity));
        }
        return result;
    }

    @Override
    public TokenTransfer getTokenTransfer(final SequenceFlow incoming) {
        return fork.getTokenTransfer(incoming);
    }

    private final Activity.ActivityDefinition activityDefinition;

    private final ExecutionManager executionManager;

    private final ExtendableForkGateway fork;

    private final TokenHandler handler;

    private final ExtendableJoinGateway join;

    private final String        name;

    private final Registrar     registrar;

}
