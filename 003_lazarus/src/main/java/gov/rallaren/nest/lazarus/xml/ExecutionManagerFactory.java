package gov.rallaren.nest.lazarus.xml;

import gov.rallaren.nest.lazarus.ExecutionManager;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;

/**
 * This interface lists the method used by {@link ParseXml} to obtain the {@link ExecutionManager}
 * of each flow node it builds.
 * 
 */
public interface ExecutionManagerFactory {

    /**
     * Creates the {@link ExecutionManager} for the supplied flow node.
     * 
     * @param flowNode the parsed flow node the {@link ExecutionManager} is for.
     * 
     * @return the {@link ExecutionManager} to use for the flow node.
     */
    public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode);

}
