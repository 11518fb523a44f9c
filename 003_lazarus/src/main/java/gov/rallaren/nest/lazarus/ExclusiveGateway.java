package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an Exclusive Gateway Event within a @{@link ProcessDefinition}. It is
 * composed of a {@link MergeGateway} followed by a {@link SplitGateway}.
 * 
 */
@SuppressWarnings("unused")
public class ExclusiveGateway implements FlowNode {

    /**
     * The {@link SequenceFlow} to the {@link SplitGateway}.
     */
    private SequenceFlow flow;

    /**
     * The merge element.
     */
    private final MergeGateway merge;

    /**
     * The name of the @{@link ExclusiveGateway}.
     */
    private final String name;

    /**
     * The split element.
     */
    private final SplitGateway split;

    /**
     * Constructor.
     * 
     * @param name             the name of the {@link ExclusiveGateway}.
     * @param registrar        the {@link Registrar} used to register/de-register {@link Token}s.
     * @param handler          the {@link TokenHandler} to use to control the flow of
     *                         {@link Token}s through this {@link ExclusiveGateway} element.
     * @param executionManager the {@link ExecutionManager} to be used for all asynchronous
     *                         processing.
     */
    public ExclusiveGateway(String name,
                            Registrar registrar,
                            TokenHandler handler,
                            ExecutionManager executionManager) {
        // A null name stays null for both parts rather than becoming "null (split)". For example,
        // "Gate" gives "Gate (split)" and "Gate (merge)".
        String splitName;
        if (null == name) {
            splitName = null;
        } else {
            splitName = name + " (split)";
        }
        // Each part gets its own handler, derived from the given one and labelled "split" or
        // "merge".
        split = new SplitGateway(splitName,
                                 registrar,
                                 handler.createHandler("split"),
                                 executionManager);
        String mergeName;
        if (null == name) {
            mergeName = null;
        } else {
            mergeName = name + " (merge)";
        }
        merge = new MergeGateway(mergeName,
                                 registrar,
                                 handler.createHandler("merge"),
                                 executionManager);
        this.name = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addIncoming(SequenceFlow)
     */
    @Override
    public void addIncoming(SequenceFlow incoming) {
        // All incoming flows enter the merge part.
        merge.addIncoming(incoming);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addOutgoing(List)
     */
    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {
        // All outgoing flows leave from the split part.
        split.addOutgoing(outgoing);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getTokenTransfer(SequenceFlow)
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        // The merge-to-split flow is created on the first transfer request and only once. This
        // gives the merge its single outgoing flow before any incoming transfer is handed out.
        if (null == flow) {
            flow = new SequenceFlow(split);
            List<SequenceFlow> outgoing = new ArrayList<SequenceFlow>(1);
            outgoing.add(flow);
            merge.addOutgoing(outgoing);
        }
        return merge.getTokenTransfer(incoming);
    }

}
