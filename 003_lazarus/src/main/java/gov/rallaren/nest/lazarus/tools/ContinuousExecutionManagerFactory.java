/*
 * Gives each flow node its own new ContinuousExecutionManager, and every manager from one factory
 * is built on the same ExecutorService passed to the constructor.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.ExecutionManager;
import gov.rallaren.nest.lazarus.xml.ExecutionManagerFactory;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;

import java.util.concurrent.ExecutorService;

/**
 * Creates {@link ContinuousExecutionManager} instances that share a single
 * {@link ExecutorService}.
 */
public class ContinuousExecutionManagerFactory
    implements
    ExecutionManagerFactory {

    private final ExecutorService executorService;

    public ContinuousExecutionManagerFactory(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode) {
        // The flow node is not read, so every node type gets the same kind of manager, with a new
        // one made on each call.
        return new ContinuousExecutionManager(executorService);
    }

}
