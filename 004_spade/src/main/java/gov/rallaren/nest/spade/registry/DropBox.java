package gov.rallaren.nest.spade.registry;

import java.io.File;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>DropBox</code> class provides the definition of where its
 * parent {@link Deliverer} should be looking for its data (or
 * rather the semaphore file) and what it should expect to find in that
 * directory.
 *
 */
@XmlType(propOrder = {
                      "neighborEmail",
                      "location",
                      "pattern",
                      "mapping"
})
public class DropBox {

    private DropLocation location;

    private DropMapping mapping;

    private String neighborEmail;

    private DropPattern pattern;

    /**
     * Default constructor needed by JAXB.
     */
    protected DropBox() {
        // do nothing
    }

    /**
     * Constructs full <code>DropBox</code> by creating a new one
     * with essentially of the values of an existing one.
     * 
     * @param rhs
     * the <code>DropBox</code> supplying the initial value for this
     * one
     */
    public DropBox(DropBox rhs) {
        // Each nested value is copied only when present, so a partially configured DropBox can
        // still be copied; the mapping copy shares its DataLocator instance.
        if (null != rhs.getMapping()) {
            this.mapping = new DropMapping(rhs.getMapping());
        }
        if (null != rhs.getLocation()) {
            this.location = new DropLocation(rhs.getLocation());
        }
        this.neighborEmail = rhs.getNeighborEmail();
        if (null != rhs.getPattern()) {
            this.pattern = new DropPattern(rhs.getPattern());
        }
    }

    /**
     * Constructs empty <code>DropBox</code> by only initializing
     * the email of the site's neighbor being dropped to.
     * 
     * @param neighborEmail
     * the email of the site's neighbor being dropped to
     */
    public DropBox(String neighborEmail) {
        // Location, mapping and pattern stay null here, so getBundleName and toString fail until
        // they are set.
        setNeighborEmail(neighborEmail);
    }

    /**
     * Constructs a <code>DropBox</code> by initializing
     * the structure with the specified values.
     * 
     * @param neighborEmail
     * the email of the site's neighbor being dropped to
     * @param host
     * the host that will be supplying the data
     * @param directory
     * the directory on the host that will be supplying the data
     * @param regex
     * the pattern describling the semaphore file's "WHAT" part of
     * its name
     * @param semaphoreSuffix
     * the text at the end of the semaphore files that should
     * result in this object being created
     * @param mapping
     * the object defining how the actual data should fetched
     * and through which {@link BundleLocator} is used to access it
     */
    public DropBox(String neighborEmail,
                   String host,
                   String directory,
                   String regex,
                   String semaphoreSuffix,
                   DropMapping mapping) {
        this.neighborEmail = neighborEmail;
        this.location = new DropLocation(host,
                                         directory);
        this.mapping = mapping;
        this.pattern = new DropPattern(regex,
                                       semaphoreSuffix);
    }

    // Uses getClass, so a subclass instance never equals a plain DropBox; it must compare the same
    // four fields that hashCode uses.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DropBox other = (DropBox) obj;
        if (mapping == null) {
            if (other.mapping != null) {
                return false;
            }
        }
        else if (!mapping.equals(other.mapping)) {
            return false;
        }
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        }
        else if (!location.equals(other.location)) {
            return false;
        }
        if (neighborEmail == null) {
            if (other.neighborEmail != null) {
                return false;
            }
        }
        else if (!neighborEmail.equals(other.neighborEmail)) {
            return false;
        }
        if (pattern == null) {
            if (other.pattern != null) {
                return false;
            }
        }
        else if (!pattern.equals(other.pattern)) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the "WHAT" part of the generic, leaping semaphore
     * file bundleName out of the specified semaphore file.
     * 
     * @param fileName
     * the name of the semaphore file
     * 
     * @return the "WHAT" part of the specified semaphore file
     */
    public String getBundleName(String fileName) {

        // Requires a pattern with a non-null semaphore suffix; otherwise this throws a
        // NullPointerException.
        String semaphoreSuffix = pattern.getSemaphoreSuffix();

        // Drops any directory part so that only the file name is checked.
        String semaphoreFileName = new File(fileName).getName();
        int suffixStart = semaphoreFileName.lastIndexOf(semaphoreSuffix);
        // The suffix must end the name, e.g. "run42.sem" with ".sem" gives suffixStart 5 and 5 + 4
        // == 9, the name's length, so the result is "run42".
        if ((semaphoreFileName.length() != (suffixStart + semaphoreSuffix.length())) || !semaphoreSuffix.equals(semaphoreFileName.substring(suffixStart))) {
            throw new IllegalArgumentException("Semaphore File does not belong in DropBox");
        }
        return semaphoreFileName.substring(0,
                                           suffixStart);
    }

    /**
     * Returns the host and directory that the neighbor uses.
     * 
     * @return the host and directory that the neighbor use
     */
    @XmlElement(required = true)
    public DropLocation getLocation() {
        return location;
    }

    /**
     * Returns the object defining how the actual data should fetched
     * and through which {@link BundleLocator} is used to access it.
     * 
     * @return the object defining how the actual data should fetched
     * and through which {@link BundleLocator} is used to access it.
     */
    @XmlElement
    public DropMapping getMapping() {
        return mapping;
    }

    /**
     * Returns the email address of the neighbor to which this
     * <code>DropBox</code> represents.
     * 
     * @return the email address of the neighbor to which this
     * <code>DropBox</code> represents
     */
    @XmlElement(name = "neighbor")
    public String getNeighborEmail() {
        return neighborEmail;
    }

    /**
     * Returns the pattern defining what names files that should be dropped
     * into the drop directory should have.
     * 
     * @return the pattern defining what names files that should be dropped
     * into the drop directory should have
     */
    @XmlElement(required = true)
    public DropPattern getPattern() {
        return pattern;
    }

    // Combines the same fields as equals, so that equal drop boxes hash alike.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mapping == null) ? 0 : mapping.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((neighborEmail == null) ? 0 : neighborEmail.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        return result;
    }

    /**
     * Sets the host and directory that the neighbor uses.
     * 
     * @param location
     * the host and directory that the neighbor uses
     */
    protected void setLocation(DropLocation location) {
        this.location = location;
    }

    /**
     * Sets the object defining how the actual data should fetched
     * and through which {@link BundleLocator} is used to access it.
     * 
     * @param mapping
     * the object defining how the actual data should fetched
     * and through which {@link BundleLocator} is used to access it
     */
    protected void setMapping(DropMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * Sets the email address of the neighbor to which this
     * <code>DropBox</code> represents.
     * 
     * @param neighborEmail
     * the email address of the neighbor to which this
     * <code>DropBox</code> represents
     */
    protected void setNeighborEmail(String neighborEmail) {
        this.neighborEmail = neighborEmail;
    }

    /**
     * Sets the pattern defining what names files that should be dropped
     * into the drop directory should have.
     * 
     * @param pattern
     * the pattern defining what names files that should be dropped
     * into the drop directory should have
     */
    protected void setPattern(DropPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Returns the {@link String} representation of this object.
     * 
     * @return the {@link String} representation of this object
     */
    @Override
    public String toString() {
        // Throws a NullPointerException if location or pattern is unset.
        return location.toString() + "/" + pattern.toString();
    }
}
