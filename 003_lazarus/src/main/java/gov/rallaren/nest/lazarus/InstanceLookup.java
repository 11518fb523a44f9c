package gov.rallaren.nest.lazarus;

/**
 * Finds a previously created process instance from its unique identifier.
 */
public interface InstanceLookup {

    /**
     * @param id <CODE>String</CODE> Unique identifier associated with a previous <CODE>ProcessInstance</CODE>.
     * 
     * @return <CODE>ProcessInstance</CODE>
     * 
     */
    ProcessInstance getProcessInstance(String id);
}
