package gov.rallaren.nest.spade.registry;

import javax.xml.bind.annotation.XmlElement;

/**
 * This associates the transfer identification in SPADE with the transfer
 * identification used by the sender.
 * 
 */
public class InboundTransfer {

	/**
	 * The designator that remote transfer divisions provide when sending data
	 * to this repository.
	 */
	private String name;

	/**
	 * The name of the sender of the data.
	 */
	private String remoteId;

	/**
	 * This constructs an instance.
	 */
	public InboundTransfer() {
		// The no-argument constructor lets JAXB create instances while unmarshalling.
		super();
	}

	/**
	 * Gets the designator that remote transfer divisions provide when sending
	 * data to this repository.
	 * 
	 * @return the designator that remote transfer divisions provide when
	 *         sending data to this repository.
	 */
	// Called by JAXB.
	@XmlElement
	public String getName() {
		// This value is the key InboundRegistration.read passes to InboundTransfers.getDeliverer.
		return name;
	}

	/**
	 * Gets the name of the sender of the data.
	 * 
	 * @return the name of the sender of the data.
	 */
	@XmlElement
	public String getRemoteId() {
		// InboundRegistration.getRemoteId returns this value.
		return remoteId;
	}

	/**
	 * Sets designator that remote transfer divisions provide when sending data
	 * to this repository.
	 * 
	 * @param name
	 *            the designator that remote transfer divisions provide when
	 *            sending data to this repository.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the name of the sender of the data.
	 * 
	 * @param identity
	 *            the name of the sender of the data.
	 */
	protected void setRemoteId(String identity) {
		this.remoteId = identity;
	}
}
