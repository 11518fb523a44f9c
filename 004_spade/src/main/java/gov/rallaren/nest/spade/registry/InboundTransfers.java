package gov.rallaren.nest.spade.registry;

/**
 * This defines the readable interface to a list of {@link InboundTransfer}
 * instances
 * 
 */
public interface InboundTransfers {

	/**
	 * Gets the email address of the named transfer service.
	 * 
	 * @param name
	 *            THe name of the transfer service
	 * @return the email address of the transfer service.
	 */
	public String getDeliverer(String name);

}
