package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This interface lists the methods required for a @{@link FlowNode} object within a @{@link ProcessDefinition}.
 * <p>
 * Each @{@link FlowNode} element is responsible for setting how a @{@link Token} passing through it is handled.
 * </p>
 * <p>
 * Within the engine itself, the element that implement this interface, are responsible for decoupling the execution of
 * a @{@link Token} from the Thread running when a process is running and ensuring that any process that was in progress
 * prior to ending of an application, can be recovered, when the application is restarted.
 * </p>
 *
 */
public interface FlowNode {

    /**
     * This method registers an incoming {@code SequenceFlow} with this {@link FlowNode}.
     * 
     * @param incoming the incoming {@link SequenceFlow} to register.
     */
    public void addIncoming(SequenceFlow incoming);

    /**
     * This method registers the {@link SequenceFlow}s representing the outgoing branches from this {@link FlowNode}.
     * 
     * @param outgoing the outgoing {@link SequenceFlow}s to register.
     */
    public void addOutgoing(List<SequenceFlow> outgoing);

    /**
     * This method returns the name of this @{@link FlowNode} element of the @{@link ProcessDefinition}.
     * 
     * @return the name of this @{@link FlowNode} element.
     */
    public String getName();

    /**
     * This method returns the object to be used when a @{@code Token} flows along the specified incoming
     * {@code SequenceFlow}.
     * 
     * @param incoming the incoming {@link SequenceFlow} by which the @{@link Token} arrives.
     * 
     * @return the {@link TokenTransfer} through which the @{@link Token} will flow.
     */
    public TokenTransfer getTokenTransfer(SequenceFlow incoming);

}
