package gov.rallaren.nest.spade.registry;

import java.util.Collection;

/**
 * This defines the operations provided by a data transfer registration,
 * regardless of whether the processing is local or not.
 * 
 */
public interface Registration {

	/**
	 * Gets the identifier local to this repository.
	 * 
	 * @return the identifier local to this repository
	 */
	public abstract String getLocalId();

	/**
	 * Gets the designations of the transfers Bundles should be transferred to.
	 * 
	 * @return the designations of the transfers Bundles should be transferred
	 *         to.
	 */
	public abstract Collection<String> getOutboundTransfers();

	/**
	 * Determines whether the Bundle has to be analyzed by an external system.
	 * 
	 * @return <B>true</B> if the Bundle has to be analyzed by an external
	 *         system
	 */
	public abstract Boolean isAnalyze();

	/**
	 * Determines whether the Bundle should be archived.
	 * 
	 * @return <B>true</B> if the Bundle should be archived.
	 */
	public abstract Boolean isArchive();

	/**
	 * This determines whether this is registration is being used.
	 * 
	 * @return <B>true</B> if this is registration is being used
	 */
	public abstract Boolean isInUse();

	/**
	 * Determines whether Bundles must be warehouses.
	 * 
	 * @return <B>true</B> if Bundles must be warehouses
	 */
	public abstract Boolean isWarehouse();

}
