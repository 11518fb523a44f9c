package gov.rallaren.nest.spade.registry;

import java.io.File;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a local copy of a file being transferred into SPADE.
 * 
 */
@XmlType(propOrder = { "localId", "dropBox", "prefix", "bundleName", "suffix", "whenDropped" })
public class DroppedFile {

	/**
	 * The name of the Bundle.
	 */
	private String bundleName;

	/**
	 * The remote registration producing this file.
	 */
	private DropBox dropBox;

	/**
	 * The identifier local to this repository.
	 */
	private String localId;

	/**
	 * The prefix, extracted from the semaphore file, before the Bundle name.
	 */
	private String prefix;

	/**
	 * The suffix, extracted from the semaphore file, after the Bundle name.
	 */
	private String suffix;

	/**
	 * The date and time, as a UTC value, that this file was completely transferred.
	 */
	private long whenDropped;

	/**
	 * This constructs an instance.
	 */
	protected DroppedFile() {
		super();
	}

	/**
	 * This constructs an instance given an acquired manifest file.
	 * 
	 * @param dropBox
	 *            the {@link DropBox} for this file
	 * @param semaphoreFile
	 *            the semaphore file which indicates that the manifest file has
	 *            been acquired
	 * @param identity
	 *            the identity of this {@link DroppedFile}
	 */
	public DroppedFile(DropBox dropBox,
					   DatedFile semaphoreFile,
					   String identity) {
		super();
		// Only the Bundle name is taken from the semaphore file here. Prefix and suffix stay null,
		// so getSemaphoreFileName and getBundle build names from bundleName alone.
		bundleName = dropBox.getBundleName(semaphoreFile.getName());
		// Holds a new DropBox built from the given one rather than the caller's instance.
		this.dropBox = new DropBox(dropBox);
		this.localId = identity;
		whenDropped = semaphoreFile.getLastModified();
	}

	/**
	 * This constructs an instance given its semaphore file and Bundle name.
	 * 
	 * @param dropBox
	 *            the {@link DropBox} for this file
	 * @param semaphoreFile
	 *            the semaphore file which indicates that the manifest file has
	 *            been acquired
	 * @param identity
	 *            the identity of this {@link DroppedFile}
	 * @param name
	 *            the name used to construct the file names for this
	 *            {@link DroppedFile}
	 */
	public DroppedFile(DropBox dropBox,
					   DatedFile semaphoreFile,
					   String identity,
					   String name) {
		super();
		DropPattern pattern = dropBox.getPattern();
		String semaphoreSuffix = pattern.getSemaphoreSuffix();
		String semaphoreFileName = semaphoreFile.getName();
		// The semaphore suffix must end the file name. For example, suffix ".sem" in
		// "pre_run42_x.sem" gives trimmedEnd 11, and 11 + 4 equals the length 15.
		int trimmedEnd = semaphoreFileName.lastIndexOf(semaphoreSuffix);
		if (semaphoreFileName.length() != (trimmedEnd + semaphoreSuffix.length())
			|| !semaphoreSuffix.equals(semaphoreFileName.substring(trimmedEnd))) {
			throw new IllegalArgumentException("Semaphore File does not belong in DropBox");
		}
		// Strips the semaphore suffix, giving "pre_run42_x" in the example above.
		String trimmedName = semaphoreFileName.substring(0, trimmedEnd);
		// The first occurrence of the name splits the rest. With name "run42", prefixEnd is 4 and
		// suffixStart is 9, so prefix is "pre_" and suffix is "_x".
		int prefixEnd = trimmedName.indexOf(name);
		int suffixStart = prefixEnd + name.length();
		if (-1 == prefixEnd || suffixStart > trimmedName.length()) {
			throw new IllegalArgumentException("Semaphore File does include specified name base");
		}
		this.dropBox = new DropBox(dropBox);
		this.localId = identity;
		bundleName = name;
		whenDropped = semaphoreFile.getLastModified();
		// Prefix and suffix may be empty here but are never null. That selects the prefix +
		// bundleName + suffix form in getSemaphoreFileName and getBundle.
		prefix = trimmedName.substring(0, prefixEnd);
		suffix = trimmedName.substring(suffixStart);
	}

	/**
	 * This constructs an instance given a copy of an instance.
	 * 
	 * @param rhs
	 *            the {@link DroppedFile} to be copied
	 */
	public DroppedFile(DroppedFile rhs) {
		super();
		// dropBox may be null, for example after the protected or two-argument constructors, so it
		// is copied only when present.
		if (null != rhs.dropBox) {
			dropBox = new DropBox(rhs.dropBox);
		}
		this.localId = rhs.localId;
		this.bundleName = rhs.bundleName;
		this.prefix = rhs.prefix;
		this.suffix = rhs.suffix;
		this.whenDropped = rhs.whenDropped;
	}

	/**
	 * This constructs an instance given its related data.
	 * 
	 * @param name
	 *            the identifier given by the Provider
	 * @param identity
	 *            the identifier local to this repository
	 */
	public DroppedFile(String name,
					   String identity) {
		super();
		// dropBox stays null. getBundle, getSemaphoreLocation, getSemaphoreFileName, isDataOwned
		// and isDelivered all dereference it.
		this.bundleName = name;
		this.localId = identity;
	}

	/**
	 * This constructs an instance given its related data.
	 * 
	 * @param name
	 *            the identifier given by the Provider
	 * @param identity
	 *            the identifier local to this repository
	 * @param dropBox
	 *            the drop box instance
	 */
	public DroppedFile(String name,
					   String identity,
					   DropBox dropBox) {
		super();
		this.bundleName = name;
		// Unlike the other constructors, this keeps the given DropBox instance itself.
		this.dropBox = dropBox;
		this.localId = identity;
	}

	// Compares the same six fields that hashCode combines, so the two must change together.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		DroppedFile other = (DroppedFile) obj;
		if (dropBox == null) {
			if (other.dropBox != null) return false;
		} else if (!dropBox.equals(other.dropBox)) return false;
		if (localId == null) {
			if (other.localId != null) return false;
		} else if (!localId.equals(other.localId)) return false;
		if (bundleName == null) {
			if (other.bundleName != null) return false;
		} else if (!bundleName.equals(other.bundleName)) return false;
		if (prefix == null) {
			if (other.prefix != null) return false;
		} else if (!prefix.equals(other.prefix)) return false;
		if (suffix == null) {
			if (other.suffix != null) return false;
		} else if (!suffix.equals(other.suffix)) return false;
		if (whenDropped != other.whenDropped) return false;
		return true;
	}

	/**
	 * Gets the {@link Bundle} matching this {@link DroppedFile}. Since a
	 * {@link DropMapping} can yield null, this method may yield null unless an
	 * null check was made before hand.
	 * 
	 * @param dataRepositoryDir
	 *            the root directory of the data repository
	 * @param configDir
	 *            the root directory for the configuration
	 * @return the {@link Bundle} matching this {@link DroppedFile}
	 */
	public Bundle getBundle(File dataRepositoryDir,
							File configDir) {
		String dataSuffix;
		// A mapping, when present, supplies the data suffix in place of the pattern.
		DropMapping mapping = dropBox.getMapping();
		if (null == mapping) {
			DropPattern pattern = dropBox.getPattern();
			if (null == pattern) {
				return null;
			}
			dataSuffix = pattern.getDataSuffix();
		} else {
			dataSuffix = mapping.getDataSuffix();
		}
		// With no data suffix, the mapping builds the Bundle, and that Bundle may be null.
		if (null == dataSuffix) {
			return mapping.getBundle(bundleName,
									 dropBox.getLocation(),
									 dataRepositoryDir,
									 configDir);
		}
		String path;
		// A null prefix means the name was not split from a semaphore file, so bundleName is used
		// on its own.
		if (null == prefix) {
			path = bundleName + dataSuffix;
		} else {
			path = prefix + bundleName + suffix + dataSuffix;
		}
		// A colon marks a path that already carries a host and is used as is. Without one, the
		// drop location's host is prepended, and a relative path is joined to the resolved
		// directory. For example, host "h", directory "/d" and path "a.dat" give "h:/d/a.dat".
		String[] parts = path.split(":", 2);
		if (1 == parts.length) {
			DropLocation dropLocation = dropBox.getLocation();
			if (parts[0].startsWith("/")) {
				return new Bundle(bundleName,
								  dropLocation.getHost() + ":" + path);
			}
			return new Bundle(bundleName,
							  dropLocation.getHost() + ":" + dropLocation.getResolvedDirectory() + "/"
										+ path);
		}
		return new Bundle(bundleName,
						  path);
	}

	/**
	 * Gets the name of the Bundle.
	 * 
	 * @return the name of the Bundle.
	 */
	// Called by JAXB.
	@XmlElement(name = "bundle")
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * Gets the remote registration producing this file.
	 * 
	 * @return the remote registration producing this file.
	 */
	// Called by JAXB.
	@XmlElement
	public DropBox getDropBox() {
		return dropBox;
	}

	/**
	 * Gets the identifier local to this repository.
	 * 
	 * @return the identifier local to this repository.
	 */
	// Called by JAXB.
	@XmlElement
	public String getLocalId() {
		return localId;
	}

	/**
	 * Gets the prefix, extracted from the semaphore file, before the Bundle name.
	 * 
	 * @return the prefix, extracted from the semaphore file, before the Bundle name.
	 */
	// Called by JAXB.
	@XmlElement
	protected String getPrefix() {
		return prefix;
	}

	/**
	 * This gets the location of this file's semaphore file.
	 * 
	 * @return the location of this file's semaphore file.
	 */
	@XmlTransient
	public String getSemaphoreLocation() {
		// Uses the same host:directory/name form as a relative data path in getBundle.
		DropLocation dropLocation = dropBox.getLocation();
		return dropLocation.getHost() + ":" + dropLocation.getResolvedDirectory() + "/"
					+ getSemaphoreFileName();

	}

	/**
	 * Gets the file name for a semaphore file.
	 * 
	 * @return the file name for a semaphore file.
	 */
	@XmlTransient
	public String getSemaphoreFileName() {
		DropPattern pattern = dropBox.getPattern();
		if (null == prefix) {
			return bundleName + pattern.getSemaphoreSuffix();
		}
		return prefix + bundleName + suffix + pattern.getSemaphoreSuffix();
	}

	/**
	 * Gets the suffix, extracted from the semaphore file, after the Bundle name.
	 * 
	 * @return the suffix, extracted from the semaphore file, after the Bundle name.
	 */
	// Called by JAXB.
	@XmlElement
	protected String getSuffix() {
		return suffix;
	}

	/**
	 * Gets the date and time, as a UTC value, that this file was completely acquired
	 * at this repository.
	 * 
	 * @return the date and time, as a UTC value, that this file was completely acquired
	 *         at this repository.
	 */
	// Called by JAXB.
	@XmlElement
	public long getWhenDropped() {
		return whenDropped;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dropBox == null) ? 0 : dropBox.hashCode());
		result = prime * result + ((localId == null) ? 0 : localId.hashCode());
		result = prime * result + ((bundleName == null) ? 0 : bundleName.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
		// Folds the 64-bit time into an int by XOR of its high and low halves.
		result = prime * result + (int) (whenDropped ^ (whenDropped >>> 32));
		return result;
	}

	/**
	 * This determines if the data is owned by SPADE.
	 * 
	 * @return <B>true</B> (default) if the data is owned by SPADE, <B>false</B> if
	 *         ownership rights have not been given
	 */
	public boolean isDataOwned() {
		// A DropBox without a mapping always counts as owning its data.
		DropMapping mapping = dropBox.getMapping();
		if (null == mapping) {
			return true;
		}
		Boolean isOwner = mapping.isOwner();
		// If ownership is unset, the data is owned only when the mapping gives a data suffix.
		if (null == isOwner) {
			return (null != mapping.getDataSuffix());
		}
		return isOwner;
	}

	/**
	 * This determines whether this file been delivered or not.
	 * 
	 * @return <B>true</B> if this file been delivered
	 */
	@XmlTransient
	public boolean isDelivered() {
		// Delivery is decided solely by the DropBox having a neighbor email.
		return (null != dropBox.getNeighborEmail());
	}

	/**
	 * Sets the name of the Bundle.
	 * 
	 * @param name
	 *            the name of the Bundle.
	 */
	protected void setBundleName(String name) {
		bundleName = name;
	}

	/**
	 * Sets the remote registration producing this file.
	 * 
	 * @param dropBox
	 *            the remote registration producing this file.
	 */
	protected void setDropBox(DropBox dropBox) {
		this.dropBox = dropBox;
	}

	/**
	 * Sets the identifier local to this repository for an inbound file.
	 * 
	 * @param identity
	 *            the identifier local to this repository.
	 */
	public void setInboundLocalId(String identity) {
		// The inbound id may be set only once. Use setLocalId to restore a value without this
		// check.
		if (null != localId) {
			throw new IllegalStateException("Local registraiton Id was already defined");
		}
		this.localId = identity;
	}

	/**
	 * Sets the identifier local to this repository. This is only useful for restoring
	 * instances from JAXB materials.
	 * 
	 * @param identity
	 *            the identifier local to this repository.
	 */
	protected void setLocalId(String identity) {
		this.localId = identity;
	}

	/**
	 * Sets the prefix, extracted from the semaphore file, before the Bundle name.
	 * 
	 * @param prefix
	 *            the prefix, extracted from the semaphore file, before the Bundle name.
	 */
	protected void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Sets the suffix, extracted from the semaphore file, after the Bundle name.
	 * 
	 * @param suffix
	 *            the suffix, extracted from the semaphore file, after the Bundle name.
	 */
	protected void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Sets the date and time that this file has been completely acquired to this
	 * repository.
	 * 
	 * @param dateTime
	 *            the date and time, as a UTC value, that this file has been completely
	 *            acquired to this repository.
	 */
	protected void setWhenDropped(long dateTime) {
		this.whenDropped = dateTime;
	}
}
