package gov.rallaren.nest.lazarus;

/**
 * This interface lists the methods required to control the execution of the processing of
 * {@link Token}s.
 * 
 */
public interface ExecutionManager {

    /**
     * This method is called to execute a {@link Runnable}.
     * 
     * @param runnable the {@link Runnable} to be executed.
     * 
     */
    public void execute(Runnable runnable);

    /**
     * This method is called to place a {@link Runnable} into the "pool" of externally defered asynchronous process
     * executions.
     * 
     * @param runnable the {@link Runnable} to place in the "pool" for later execution.
     * 
     */
    public void executeExternallyDeferred(Runnable runnable);

    /**
     * This method is called to place a {@link Runnable} into the "pool" of internally defered asynchronous process
     * executions.
     * 
     * @param runnable the {@link Runnable} to place in the "pool" for later execution.
     * 
     */
    public void executeInternallyDeferred(Runnable runnable);
}
