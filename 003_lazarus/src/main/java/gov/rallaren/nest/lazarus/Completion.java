package gov.rallaren.nest.lazarus;

/**
 * This interface lists the method that is called asynchronously when a process instance completes.
 * 
 */
public interface Completion {

    /**
     * This method is called when the {@link ProcessInstance} has completed.
     * 
     * @param processInstance the {@link ProcessInstance} that has completed.
     */
    public void completed(ProcessInstance processInstance);

}
