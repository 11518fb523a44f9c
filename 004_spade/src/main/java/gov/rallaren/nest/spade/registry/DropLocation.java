package gov.rallaren.nest.spade.registry;

import java.io.File;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>DropLocation</code> class is where a <code>DropBox</code>
 * sends its data to or is expecting to get its data from.
 *
 */
@XmlType(propOrder = {
                      "host",
                      "directory"
})
public class DropLocation {

    // System property read at each resolution, so a change to it alters later results.
    private static final String USER_HOME_PROPERTY = "user.home";

    private static final String USER_HOME_STRING = "~";

    private String directory;

    private String host;

    /**
     * Default constructor needed by JAXB.
     */
    protected DropLocation() {
        // do nothing
    }

    /**
     * Constructs full <code>DropLocation</code> by creating a new one
     * with essentially of the values of an existing one.
     * 
     * @param rhs
     * the <code>DropLocation</code> supplying the initial value for this
     * one
     */
    public DropLocation(DropLocation rhs) {
        this.directory = rhs.getDirectory();
        this.host = rhs.getHost();
    }

    /**
     * Constructs empty <code>DropLocation</code> by initializing
     * the fields with the specified values.
     * 
     * @param host
     * the host that will be supplying the data
     * @param directory
     * the directory on the host that will be supplying the data
     */
    public DropLocation(String host,
                        String directory) {
        this.directory = directory;
        this.host = host;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so a subclass instance can equal a plain DropLocation.
        if (!(obj instanceof DropLocation)) {
            return false;
        }
        DropLocation other = (DropLocation) obj;
        // Compares resolved directories, so "~/d" and "/home/u/d" are equal when user.home is
        // "/home/u".
        if (getResolvedDirectory() == null) {
            if (other.getResolvedDirectory() != null) {
                return false;
            }
        }
        else if (!getResolvedDirectory().equals(other.getResolvedDirectory())) {
            return false;
        }
        if (getHost() == null) {
            if (other.getHost() != null) {
                return false;
            }
        }
        else if (!getHost().equals(other.getHost())) {
            return false;
        }
        return true;
    }

    /**
     * Returns directory on the host that will be supplying the data.
     * 
     * @return the directory on the host that will be supplying the data
     */
    @XmlElement
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the host that will be supplying the data.
     * 
     * @return the host that will be supplying the data
     */
    @XmlElement
    public String getHost() {
        return host;
    }

    /**
     * Returns the directory with a leading "~" replaced by the user's
     * home directory.
     * 
     * @return the directory with a leading "~" replaced by the user's
     * home directory
     */
    @XmlTransient
    public String getResolvedDirectory() {
        // Only a leading "~" followed by the separator is expanded; a bare "~" or "~user/x" is
        // left as is. For example, "~/drop" with home "/home/a" gives "/home/a/drop".
        if (null != directory && directory.startsWith(USER_HOME_STRING + File.separator)) {
            String userHome = System.getProperty(USER_HOME_PROPERTY);
            return userHome + directory.substring(USER_HOME_STRING.length());
        }
        return directory;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the resolved directory to stay consistent with equals.
        result = prime * result + ((getResolvedDirectory() == null) ? 0 : getResolvedDirectory().hashCode());
        result = prime * result + ((getHost() == null) ? 0 : getHost().hashCode());
        return result;
    }

    /**
     * Sets the directory on the host that will be supplying the data.
     * 
     * @param directory
     * the directory on the host that will be supplying the data
     */
    protected void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Sets the host that will be supplying the data.
     * 
     * @param host
     * the host that will be supplying the data
     */
    protected void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the {@link String} representation of this object.
     * 
     * @return the {@link String} representation of this object
     */
    @Override
    public String toString() {
        // Shows the raw directory, so an unexpanded "~" appears as written.
        return host + ":" + directory;
    }
}
