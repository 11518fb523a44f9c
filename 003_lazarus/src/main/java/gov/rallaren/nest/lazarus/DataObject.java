package gov.rallaren.nest.lazarus;

/**
 * This interface provides access to the data objects defined in the @{@link ProcessDefinition}.
 * 
 */
public interface DataObject
                           extends
                           DataSource,
                           DataTarget {

    /**
     * This method returns the value of the data object for the {@link ProcessInstance}.
     * 
     * @param processInstance the @{@link ProcessInstance} for whose data is being requested.
     * 
     * @return the value of the data object associated with the {@link ProcessInstance}.
     */
    public Object getValue(ProcessInstance processInstance);

}
