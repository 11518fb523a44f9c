package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.ExecutionManager;

import java.util.concurrent.ExecutorService;

/**
 * This {@link ExecutionManager} runs all work, immediate and deferred, on an
 * {@link ExecutorService}.
 */
public class ContinuousExecutionManager
    implements ExecutionManager {

    /**
     * Runs every {@link Runnable} handed to this manager.
     */
    private final ExecutorService executorService;

    /**
     * Constructs an instance.
     * 
     * @param executorService
     *            See {@link #executorService}.
     */
    public ContinuousExecutionManager(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    @Override
    public void executeExternallyDeferred(Runnable runnable) {
        executorService.execute(runnable);
    }

    @Override
    public void executeInternallyDeferred(Runnable runnable) {
        executorService.execute(runnable);
    }

}
