package gov.rallaren.nest.spade.registry;

/**
 * This interface defines methods for getting information on an
 * bundle's original source.
 * 
 *
 */
public interface DeliveryRegistration
    extends Registration {

    /** 
     * Gets the deliverer of the bundle.
     * 
     * @return the deliverer of the bundle
     */
    String getDeliverer();

    /** 
     * Gets the configuration identifier used by the source of
     * this bundle.
     * 
     * @return the configuration identifier used by the source of
     * this bundle
     */
    int getRemoteId();
}
