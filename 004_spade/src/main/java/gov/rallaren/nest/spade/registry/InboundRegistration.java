package gov.rallaren.nest.spade.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class contains data transfer registration information, for a provider of
 * Products.
 * 
 */
@XmlRootElement
@XmlType(propOrder = { "localId", "inboundTransfer", "analyze", "archive", "warehouse", "outboundTransfers" })
public class InboundRegistration implements Registration {

	/**
	 * The flag which designates registrations that are disabled.
	 */
	public static final String DISABLED_REGISTRATIONS_FLAG = "disabled";

	/**
	 * This designates whether the Bundle has to be analyzed by an external system.
	 */
	private Boolean analyze;

	/**
	 * This designates whether Bundles are archived.
	 */
	private Boolean archive;

	/**
	 * The email address of the inbound transfer service.
	 */
	private String deliverer;

	/**
	 * The designation of the transfer Bundles originate from.
	 */
	private InboundTransfer inboundTransfer;

	/**
	 * This designates that the {@link InboundRegistration} is being used.
	 */
	private Boolean inUse;

	/**
	 * The identifier local to this repository.
	 */
	private String localId;

	/**
	 * The designations of the transfers Bundles are going to.
	 */
	private Collection<String> outboundTransfers;

	/**
	 * This designates whether Bundles must be warehouses.
	 */
	private Boolean warehouse;

	/**
	 * Gets the email address of the transfer service.
	 * 
	 * @return the email address of the transfer service.
	 */
	public String getDeliverer() {
		// Not read from the XML. read fills it from InboundTransfers, keyed by the inbound
		// transfer's name.
		return deliverer;
	}

	/**
	 * Gets the designation of the transfer Bundles originate from.
	 * 
	 * @return the designation of the transfer Bundles originate from.
	 */
	// Called by JAXB.
	@XmlElement
	protected InboundTransfer getInboundTransfer() {
		return inboundTransfer;
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlElement
	public String getLocalId() {
		return localId;
	}

	/**
	 * Gets the identifier given by the sender.
	 * 
	 * @return the identifier given by the sender.
	 */
	public String getRemoteId() {
		// Requires inboundTransfer to be set, which it is after read has unmarshalled the element.
		return inboundTransfer.getRemoteId();
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlElementWrapper(name = "outboundTransfers")
	@XmlElement(name = "name")
	public Collection<String> getOutboundTransfers() {
		return outboundTransfers;
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlElement(defaultValue = "true")
	public Boolean isAnalyze() {
		// The field is a Boolean and stays null when not set, so callers must handle null as well
		// as true and false.
		return analyze;
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlElement(defaultValue = "true")
	public Boolean isArchive() {
		return archive;
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlAttribute
	public Boolean isInUse() {
		return inUse;
	}

	/**
	 * {@inheritDoc}
	 */
	// Called by JAXB.
	@Override
	@XmlElement(defaultValue = "true")
	public Boolean isWarehouse() {
		return warehouse;
	}

	/**
	 * Sets whether the Bundle has to be analyzed by an external system.
	 * 
	 * @param analyze
	 *            <B>true</B> if the Bundle has to be analyzed by an external system
	 */
	protected void setAnalyze(Boolean analyze) {
		this.analyze = analyze;
	}

	/**
	 * Sets whether Bundles are archived.
	 * 
	 * @param archive
	 *            <B>true</B> if Bundles are archived
	 */
	protected void setArchive(Boolean archive) {
		this.archive = archive;
	}

	/**
	 * Sets the email address of the transfer service.
	 * 
	 * @param address
	 *            the email address of the transfer service.
	 */
	protected void setDeliverer(String address) {
		deliverer = address;
	}

	/**
	 * Sets that the {@link InboundRegistration} is being used.
	 * 
	 * @param inUse
	 *            <B>true</B> if the {@link InboundRegistration} is being used
	 */
	protected void setInUse(Boolean inUse) {
		this.inUse = inUse;
	}

	/**
	 * Sets the designation of the transfer Bundles originate from.
	 * 
	 * @param transfer
	 *            the designation of the transfer Bundles originate from.
	 */
	protected void setInboundTransfer(InboundTransfer transfer) {
		inboundTransfer = transfer;
	}

	/**
	 * Sets the identifier local to this repository.
	 * 
	 * @param localId
	 *            the identifier local to this repository
	 */
	protected void setLocalId(String localId) {
		this.localId = localId;
	}

	/**
	 * Sets whether the designations of the transfer Bundles are going to.
	 * 
	 * @param transfers
	 *            the designations of the transfer Bundles are going to.
	 */
	protected void setOutboundTransfers(Collection<String> transfers) {
		this.outboundTransfers = transfers;
	}

	/**
	 * Sets whether Bundles must be warehouses.
	 * 
	 * @param warehouse
	 *            <B>true</B> if Bundles must be warehouses
	 */
	protected void setWarehouse(Boolean warehouse) {
		this.warehouse = warehouse;
	}

	/**
	 * This is used to read an {@link InboundRegistration} from a {@link InputStream}.
	 * 
	 * @param stream
	 *            the {@link InputStream} to be used to create a new
	 *            {@link InboundRegistration}
	 * @param inboundTransfers
	 *            the {@link InboundTransfers} to be used to determine the deliverer
	 * @return the resulting {@link InboundRegistration}
	 */
	public static InboundRegistration read(InputStream stream,
										   InboundTransfers inboundTransfers) {
		InboundRegistration result;
		JAXBContext context;
		try {
			context = JAXBContext.newInstance(InboundRegistration.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// Parse without DTDs or external entities.
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The stream is parsed as given and is not closed here.
			XMLStreamReader reader = factory.createXMLStreamReader(stream);
			result = (InboundRegistration) unmarshaller.unmarshal(reader);
			// The XML must contain an inboundTransfer element. A missing one throws from the next
			// line, because only JAXB and stream errors are caught.
			InboundTransfer inboundTransfer = result.getInboundTransfer();

			result.setDeliverer(inboundTransfers.getDeliverer(inboundTransfer.getName()));
		} catch (JAXBException e) {
			// Any parse failure yields null, which readInboundFromTree skips.
			e.printStackTrace();
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * This reads all the {@link InboundRegistration} instances in a directory tree.
	 * 
	 * @param directory
	 *            the directory to be read
	 * @param inboundTransfers
	 *            the {@link InboundTransfers} to be used
	 * @return the resulting list of {@link InboundRegistration} instances
	 */
	public static List<InboundRegistration> readInboundFromTree(File directory,
																InboundTransfers inboundTransfers) {
		List<InboundRegistration> result = new ArrayList<InboundRegistration>();
		// listFiles gives null for a non-directory or an I/O error, so the result is then an empty
		// list.
		File[] files = directory.listFiles();
		if (null != files) {
			for (File file : files) {
				String name = file.getName();
				// A directory whose name starts or ends with "disabled" is skipped together with
				// its whole subtree.
				if (file.isDirectory() && (!name.startsWith(DISABLED_REGISTRATIONS_FLAG))
					&& (!name.endsWith(DISABLED_REGISTRATIONS_FLAG))) {
					result.addAll(readInboundFromTree(file,
													  inboundTransfers));
				} else {
					// Files must end in ".xml" and must not start with "disabled". A name such as
					// "a.xml.disabled" is ignored because it does not end in ".xml".
					if (name.endsWith(".xml") && (!name.startsWith(DISABLED_REGISTRATIONS_FLAG))) {
						try (FileInputStream stream = new FileInputStream(file)) {
							InboundRegistration registration = InboundRegistration.read(stream,
																						inboundTransfers);
							if (null != registration) {
								result.add(registration);
							}
						} catch (IOException e) {
							// An unreadable file is reported and skipped, so the rest of the tree
							// is still read.
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
}
