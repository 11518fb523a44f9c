package gov.rallaren.nest.spade.rs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to report the loads of an activity an application is
 * involved in.
 * 
 */
@XmlType(propOrder = { "name", "value", "suspended" })
public class Load {

    // value carries both current and maximum. For example, current 2.5 and maximum 10 marshal as
    // <value max="10">2.5</value>.
    private LoadValue value;

    private String name;

    private Boolean suspended;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Load() {

    }

    /**
     * Constructor
     * 
     * @param name
     *            The name of the activity
     * @param current
     *            The current load for the activity
     * @param maximum
     *            The maximum load for the activity
     * @param suspended
     *            If the load of the activity has been suspended
     */
    Load(String name,
         float current,
         int maximum,
         boolean suspended) {
        setName(name);
        setSuspended(suspended);
        // Builds a new LoadValue from primitives, so the value built here never holds null parts.
        setValue(new LoadValue(current, maximum));
    }

    /**
     * Returns the name of this load record
     * 
     * @return The name of this load record
     */
    @XmlElement
    public String getName() {
        return name;
    }

    /**
     * Returns the value of this load record
     * 
     * @return The value of this load record
     */
    @XmlElement
    public LoadValue getValue() {
        return value;
    }

    /**
     * Returns if the activity has been suspended
     * 
     * @return If the activity has been suspended
     */
    @XmlElement
    public Boolean isSuspended() {
        // Returns the stored Boolean, which is null only after the JAXB constructor or
        // setSuspended(null). A null value is omitted on output.
        return suspended;
    }

    /**
     * Sets the name of this load record
     * 
     * @param name
     *            The name of this load record
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Sets if the activity has been suspended
     * 
     * @param suspended
     *            Set if the activity has been suspended
     */
    public void setSuspended(Boolean suspended) {
        // Public, unlike the other setters, so callers outside the package can change it after
        // construction.
        this.suspended = suspended;
    }

    /**
     * Sets the value of this load record
     * 
     * @param value
     *            The value of this load record
     */
    protected void setValue(LoadValue value) {
        this.value = value;
    }

}
