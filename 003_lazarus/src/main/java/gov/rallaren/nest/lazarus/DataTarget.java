package gov.rallaren.nest.lazarus;

/**
 * This interface provides for the setting of the data in the data store.
 * 
 */
public interface DataTarget {

    /**
     * This method sets the value of the data object.
     * 
     * @param processInstance the @{@link ProcessInstance} for whose data is being set.
     * @param value           the value of the data object.
     */
    public void setValue(ProcessInstance processInstance,
                         Object value);

    /**
     * This method sets the value of the data object.
     * 
     * @param token the @{@link Token} for whose data is being set.
     * @param value the value of the data object.
     */
    public void setValue(Token token,
                         Object value);

}
