package gov.rallaren.nest.lazarus;

/**
 * This class represents the path from one {@link Activity} to another.
 *
 */
public class SequenceFlow {

    /**
     * Creates an unconditional instance of this class.
     *
     * @param target
     *            The target process element.
     */
    public SequenceFlow(final FlowNode target) {
        // A null expression makes the flow unconditional, and SplitGateway uses such a flow as its
        // default.
        this(target,
             null);
    }

    /**
     * Creates an instance of this class.
     *
     * @param target
     *            The target process element.
     * @param expression
     *            The optional {@link ConditionExpression} to be used to guard the
     *            {@link Activity} in the target {@link FlowNode}.
     */
    public SequenceFlow(final FlowNode target,
                        final ConditionExpression expression) {
        this.expression = expression;
        this.target = target;
        // Constructing a flow registers it with its target, so the target must accept incoming
        // flows. StartEvent throws here, and every field is assigned before this call.
        target.addIncoming(this);
    }

    /**
     * Returns the {@link ConditionExpression} associated with this
     * <code>SequenceFlow</code>.
     * 
     * @return The {@link ConditionExpression} associated with this
     *         <code>SequenceFlow</code>.
     */
    ConditionExpression getExpression() {
        return expression;
    }

    /**
     * Returns the {@link TokenTransfer} to use with this
     * <code>SequenceFlow</code>.
     * 
     * @return the {@link TokenTransfer} to use with this
     *         <code>SequenceFlow</code>.
     */
    public TokenTransfer getTokenTransfer() {
        // The transfer is resolved by the target on every call and is not cached here.
        return target.getTokenTransfer(this);
    }

    private final ConditionExpression expression;

    private final FlowNode       target;

}
