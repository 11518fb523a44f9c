package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.ExecutionManager;
import gov.rallaren.nest.lazarus.xml.ExecutionManagerFactory;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is an ExecutionManagerFactory that creates StartableExecutionAdapter.
 *
 */
public class StartableExecutionAdapterFactory
    implements ExecutionManagerFactory
{

    @Override
    public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode) {
        // Wraps the manager made by the delegate factory and keeps the adapter so that start() can
        // reach it later.
        StartableExecutionAdapter result = new StartableExecutionAdapter(factory.createExecutionManager(flowNode));
        adapters.add(result);
        return result;
    }

    private final Collection<StartableExecutionAdapter> adapters = new ArrayList<>();

    private final ExecutionManagerFactory factory;

    /**
     * Constructs an instance.
     * 
     * @param factory
     *            the ExecutionManagerFactory used to get the real
     *            implementation
     */
    public StartableExecutionAdapterFactory(ExecutionManagerFactory factory) {
	this.factory = factory;
    }

    /**
     * Starts all of the created StartableExecutionAdapter instances.
     */
    public void start() {
	// Adapters are started in creation order. Adapters created after this call are not started
	// unless start() is called again.
	for (StartableExecutionAdapter adapter : adapters) {
	    adapter.start();
	}
    }

}
