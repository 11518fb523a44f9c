package gov.rallaren.nest.lazarus;

/**
 * This interface lists the method used to indicate that the process execution has been successfully
 * deferred.
 * 
 */
public interface Deferment {

    /**
     * This method indicates to the object implementing the interface that the process has been
     * successfully deferred.
     * 
     * @param key the correlation key representing the deferment.
     * 
     */
    public void deferred(CorrelationKey key);

}
