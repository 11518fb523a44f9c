package gov.rallaren.nest.spade.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
 * This class contains local transfer registration information, for a provider
 * of Products.
 * 
 */
@XmlRootElement(name = "registration")
@XmlType(propOrder = { "localId", "dropBox", "defaultMetadata", "duplicationLocation", "analyze", "archive", "preWrapped", "warehouse", "outboundTransfers", "compress" })
public class LocalRegistration implements Registration {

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
	 * This designates whether files transferred using this registration must be
	 * compressed before secured.
	 */
	private Boolean compress;

	/**
	 * The default metadata for this registration.
	 */
	private String defaultMetadata;

	/**
	 * The drop generator for this registration.
	 */
	private DropBox dropBox;

	/**
	 * The local directory path to be used to duplicate registered Products.
	 */
	private String duplicationLocation;

	/**
	 * This designates that the {@link LocalRegistration} is being used.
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
	 * This designates whether the received Products come with a Bundle
	 * structure.
	 */
	private Boolean preWrapped;

	/**
	 * This designates whether Bundles must be warehouses.
	 */
	private Boolean warehouse;

	/**
	 * Gets the default metadata for this registration.
	 * 
	 * @return the default metadata for this registration.
	 */
	// Called by JAXB.
	@XmlElement
	public String getDefaultMetadata() {
		return defaultMetadata;
	}

	/**
	 * Gets the drop generator for this registration.
	 * 
	 * @return the drop generator for this registration.
	 */
	// Called by JAXB.
	@XmlElement
	public DropBox getDropBox() {
		return dropBox;
	}

	/**
	 * Gets the local directory path to be used to duplicate registered
	 * Products.
	 * 
	 * @return the local directory path to be used to duplicate registered
	 *         Products.
	 */
	// Called by JAXB.
	@XmlElement
	public String getDuplicationLocation() {
		return duplicationLocation;
	}

	/**
	 * Gets the identifier local to this repository.
	 * 
	 * @return the identifier local to this repository
	 */
	// Called by JAXB.
	@Override
	@XmlElement
	public String getLocalId() {
		return localId;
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
	 * Determines whether files transferred using this registration must be
	 * compressed before secured.
	 * 
	 * @return <B>true</B> if files transferred using this registration must be
	 *         compressed before secured
	 */
	// Called by JAXB.
	@XmlElement(defaultValue = "true")
	public Boolean isCompress() {
		// Not part of Registration, so it is reached only through a LocalRegistration reference.
		return compress;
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
	 * Determines whether the received Products come with a Bundle structure.
	 * 
	 * @return <B>true</B> if the received Products come with a Bundle structure
	 */
	// Called by JAXB.
	@XmlElement(defaultValue = "true")
	public Boolean isPreWrapped() {
		return preWrapped;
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
	 *            <B>true</B> if the Bundle has to be analyzed by an external
	 *            system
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
	 * Sets whether files transferred using this registration must be compressed
	 * before secured or not,
	 * 
	 * @param compressed
	 *            <B>true</B> if files transferred using this registration must
	 *            be compressed before secured
	 */
	protected void setCompress(Boolean compressed) {
		this.compress = compressed;
	}

	/**
	 * Sets the default metadata for this registration.
	 * 
	 * @param path
	 *            the default metadata for this registration.
	 */
	protected void setDefaultMetadata(String path) {
		this.defaultMetadata = path;
	}

	/**
	 * Sets the drop generator for this registration.
	 * 
	 * @param dropBox
	 *            the drop generator for this registration.
	 */
	protected void setDropBox(DropBox dropBox) {
		this.dropBox = dropBox;
	}

	/**
	 * Sets the local directory path to be used to duplicate registered
	 * Products.
	 * 
	 * @param path
	 *            the local directory path to be used to duplicate registered
	 *            Products.
	 */
	protected void setDuplicationLocation(String path) {
		this.duplicationLocation = path;
	}

	/**
	 * Sets that the {@link LocalRegistration} is being used.
	 * 
	 * @param inUse
	 *            <B>true</B> if the {@link LocalRegistration} is being used
	 */
	protected void setInUse(Boolean inUse) {
		this.inUse = inUse;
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
	 * Sets whether the received Products come with a Bundle structure.
	 * 
	 * @param wrapped
	 *            <B>true</B> if the received Products come with a Bundle
	 *            structure
	 */
	protected void setPreWrapped(Boolean wrapped) {
		this.preWrapped = wrapped;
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
	 * This is used to read a {@link LocalRegistration} from a
	 * {@link InputStream}.
	 * 
	 * @param stream
	 *            the {@link InputStream} to be used to create a new
	 *            {@link LocalRegistration}
	 * @return the resulting {@link LocalRegistration}
	 */
	public static LocalRegistration read(InputStream stream) {
		LocalRegistration result;
		JAXBContext context;
		try {
			// Unlike InboundRegistration.read, no deliverer is looked up, and an XML document
			// without an inboundTransfer element is accepted.
			context = JAXBContext.newInstance(LocalRegistration.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// Parse without DTDs or external entities.
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(stream);
			result = (LocalRegistration) unmarshaller.unmarshal(reader);
		} catch (JAXBException e) {
			e.printStackTrace();
			// Any parse failure yields null, which readLocalFromTree skips.
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * This reads all the {@link LocalRegistration} instances in a directory
	 * tree.
	 * 
	 * @param directory
	 *            the directory to be read
	 * @param configurationDirectory
	 *            the directory which contains this deployment's configuration
	 * @return the resulting list of {@link LocalRegistration} instances
	 */
	public static List<LocalRegistration> readLocalFromTree(File directory,
															File configurationDirectory) {
		List<LocalRegistration> result = new ArrayList<LocalRegistration>();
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
					result.addAll(readLocalFromTree(file,
													configurationDirectory));
				} else {
					// Files must end in ".xml" and must not start with "disabled". Ones ending in
					// "disabled" already fail the ".xml" test.
					if (name.endsWith(".xml") && (!name.startsWith(DISABLED_REGISTRATIONS_FLAG))) {
						try (FileInputStream stream = new FileInputStream(file)) {
							LocalRegistration registration = LocalRegistration.read(stream);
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
		// Longest fixed prefix first.
		Collections.sort(result,
						 new Comparator<LocalRegistration>() {

							 @Override
							 public int compare(LocalRegistration o1,
												LocalRegistration o2) {
								 // Every registration must have a DropBox with a pattern. A
								 // missing one throws during the sort.
								 DropBox d1 = o1.getDropBox();
								 DropPattern p1 = d1.getPattern();
								 // The fixed prefix is the pattern's prefix if set. Otherwise it
								 // is the regex up to its first ".*", or the whole regex if there
								 // is none. For example, "run_.*" gives "run_", of length 4.
								 String prefix1 = p1.getPrefix();
								 if (null == prefix1) {
									 String regex1 = p1.getRegex();
									 int index = regex1.indexOf(".*");
									 if (-1 == index) {
										 prefix1 = regex1;
									 } else {
										 // Regex escapes before ".*" count as characters. For
										 // example, "a\\d.*" counts 3.
										 prefix1 = regex1.substring(0,
																		   index);
									 }
								 }
								 DropBox d2 = o2.getDropBox();
								 DropPattern p2 = d2.getPattern();
								 String prefix2 = p2.getPrefix();
								 if (null == prefix2) {
									 String regex2 = p2.getRegex();
									 int index = regex2.indexOf(".*");
									 if (-1 == index) {
										 prefix2 = regex2;
									 } else {
										 prefix2 = regex2.substring(0,
																		   index);
									 }
								 }
								 // Sorts in descending order of prefix length, so more specific
								 // registrations come first. Lengths are non-negative, so the
								 // subtraction cannot overflow. Collections.sort is stable, so
								 // ties keep the order they were read in.
								 return prefix2.length() - prefix1.length();
							 }
						 });
		return result;
	}
}
