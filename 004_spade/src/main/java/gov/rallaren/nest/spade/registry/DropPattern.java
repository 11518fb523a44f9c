package gov.rallaren.nest.spade.registry;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>DropPattern</code> class defines what semaphore files the
 * {@link DropBox} is interested in.
 *
 */
@XmlType(propOrder = {
                      "regex",
                      "prefix",
                      "dataSuffix",
                      "semaphoreSuffix"
})
public class DropPattern {

    // Returned in place of unset values so callers need not test for null.
    private static final String EMPTY_STRING = "";

    private String dataSuffix;

    private String prefix;

    private String regex;

    private String semaphoreSuffix;

    /**
     * Default constructor needed by JAXB.
     */
    protected DropPattern() {
        // do nothing
    }

    /**
     * Constructs full <code>DropPattern</code> by creating a new one
     * with essentially of the values of an existing one.
     * 
     * @param rhs
     * the <code>DropPattern</code> supplying the initial value for this
     * one
     */
    protected DropPattern(DropPattern rhs) {
        this.dataSuffix = rhs.dataSuffix;
        this.prefix = rhs.prefix;
        this.regex = rhs.regex;
        this.semaphoreSuffix = rhs.semaphoreSuffix;
    }

    /**
     * Constructs full <code>DropPattern</code> by initializing
     * the fields with the specified values.
     * 
     * @param regex
     * the regular expression defining what files (excluding the semaphore suffix
     * define bellow) the represents a wanted data
     * @param semaphoreSuffix
     * the suffix appended to the regular expression defining what files
     * the represents a wanted data
     */
    public DropPattern(String regex,
                       String semaphoreSuffix) {
        // Leaves prefix null so that the regex alone governs matching.
        this.dataSuffix = null;
        this.prefix = null;
        this.regex = regex;
        this.semaphoreSuffix = semaphoreSuffix;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        DropPattern other = (DropPattern) obj;
        // Compares the effective regex, so a regex derived from the prefix takes part; dataSuffix
        // is not compared.
        if (getRegex() == null) {
            if (other.getRegex() != null) {
                return false;
            }
        }
        else if (!getRegex().equals(other.getRegex())) {
            return false;
        }
        if (semaphoreSuffix == null) {
            if (other.semaphoreSuffix != null) {
                return false;
            }
        }
        else if (!semaphoreSuffix.equals(other.semaphoreSuffix)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the data suffix, or an empty string if none is set.
     * 
     * @return the data suffix, or an empty string if none is set
     */
    @XmlElement
    public String getDataSuffix() {
        if (null == this.dataSuffix) {
            return EMPTY_STRING;
        }
        return this.dataSuffix;
    }

    /**
     * Returns the start of "WHAT" part of the specific bundleName name.
     * 
     * @return the start of "WHAT" part of the specific bundleName name
     */
    @XmlElement
    public String getPrefix() {
        // An explicit regex takes precedence, and the prefix is then reported as null.
        if (null != this.regex) {
            return null;
        }
        // When neither regex nor prefix is set, an empty prefix is reported.
        if (null == this.prefix) {
            return EMPTY_STRING;
        }
        return this.prefix;
    }

    /**
     * Returns the regular expression defining the leaping "WHAT"
     * part of the semaphore file's name.
     * 
     * @return the regular expression defining the leaping "WHAT"
     * part of the semaphore file's name
     */
    @XmlElement
    public String getRegex() {
        // A prefix becomes a regex, e.g. "run" gives "run.*"; it is not quoted, so regex
        // metacharacters in it keep their meaning.
        if ((null == this.regex) && (null != this.prefix)) {
            return this.prefix + ".*";
        }
        return this.regex;
    }

    /**
     * Returns the the suffix appended to the regular expression
     * defining the leaping "WHAT" part of the semaphore file's
     * name.
     * 
     * @return the suffix appended to the regular expression
     * defining the leaping "WHAT" part of the semaphore file's
     * name
     */
    @XmlElement
    public String getSemaphoreSuffix() {
        return semaphoreSuffix;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getRegex() == null) ? 0 : getRegex().hashCode());
        result = prime * result + ((semaphoreSuffix == null) ? 0 : semaphoreSuffix.hashCode());
        return result;
    }

    /**
     * Checks if the specified <code>String</code> matches
     * this <code>DropPattern</code>.
     * 
     * @param fileName
     * the <code>String</code> to be checked
     * 
     * @return whether the <code>String</code> matches,
     * as determined by the result of {@link Pattern#matches(String, CharSequence)}
     */
    public boolean matches(String fileName) {
        if (null == fileName) {
            return false;
        }
        // The whole name must match the regex followed by the literal suffix, e.g. "run\\d+" and
        // ".sem" match "run42.sem" but not "run42xsem".
        if (Pattern.matches(this.getRegex() + Pattern.quote(this.getSemaphoreSuffix()),
                            fileName)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the data suffix.
     * 
     * @param dataSuffix
     * the data suffix
     */
    protected void setDataSuffix(String dataSuffix) {
        this.dataSuffix = dataSuffix;
    }

    /**
     * sets the start of "WHAT" part of the specific bundleName name.
     * 
     * @param prefix
     * the start of "WHAT" part of the specific bundleName name
     */
    protected void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Sets the regular expression defining the leaping "WHAT"
     * part of the semaphore file's name.
     * 
     * @param regex
     * the regular expression defining the leaping "WHAT"
     * part of the semaphore file's name
     */
    protected void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * Sets the the suffix appended to the regular expression
     * defining the leaping "WHAT" part of the semaphore file's
     * name.
     * 
     * @param semaphoreSuffix
     * the suffix appended to the regular expression
     * defining the leaping "WHAT" part of the semaphore file's
     * name
     */
    protected void setSemaphoreSuffix(String semaphoreSuffix) {
        this.semaphoreSuffix = semaphoreSuffix;
    }

    /**
     * Returns the {@link String} representation of this object.
     * 
     * @return the {@link String} representation of this object
     */
    @Override
    public String toString() {
        // Shows the effective regex, including one derived from the prefix.
        return getRegex() + semaphoreSuffix;
    }
}
