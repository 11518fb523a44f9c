package gov.rallaren.nest.spade.rs;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to report the counts of an activity an application is
 * involved in.
 * 
 */
@XmlType(propOrder = { "name", "executing", "pending", "suspended" })
public class Count {

    // Elements are written as name, executing, pending, suspended, as propOrder says, regardless
    // of field order here.
    private int executing;

    private String name;

    private int pending;

    private int suspended;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Count() {

    }

    /**
     * Constructor
     * 
     * @param name
     *            The name of the activity
     * @param executing
     *            The number of executions in the activity
     * @param pending
     *            The number of execution in pending state
     * @param suspended
     *            The number of execution in suspended state
     */
    protected Count(String name,
                    int executing,
                    int pending,
                    int suspended) {
        // Values are stored as given. Negatives are not rejected, and getTotal simply sums
        // whatever is stored.
        setExecuting(executing);
        setName(name);
        setPending(pending);
        setSuspended(suspended);
    }

    /**
     * Returns the executing of this count record
     * 
     * @return The executing of this count record
     */
    @XmlElement
    public int getExecuting() {
        return executing;
    }

    /**
     * Returns the name of this count record
     * 
     * @return The name of this count record
     */
    @XmlElement
    public String getName() {
        return name;
    }

    /**
     * Returns the number pending of this count record
     * 
     * @return The number pending of this count record
     */
    @XmlElement
    public int getPending() {
        return pending;
    }

    /**
     * Returns the number suspended of this count record
     * 
     * @return The number suspended of this count record
     */
    @XmlElement
    public int getSuspended() {
        return suspended;
    }

    /**
     * Returns the sum of executing, pending and suspended
     * 
     * @return The sum of executing, pending and suspended
     */
    @XmlAttribute
    public int getTotal() {
        // Derived, not stored. For example, executing 3, pending 2 and suspended 1 give a total of
        // 6. The int sum wraps on overflow. It is written as a "total" attribute, and an incoming
        // total is discarded by setTotal and recomputed from the three fields.
        return executing + pending + suspended;
    }

    /**
     * Sets the executing of this count record
     * 
     * @param executing
     *            The executing of this count record
     */
    protected void setExecuting(int executing) {
        this.executing = executing;
    }

    /**
     * Sets the name of this count record
     * 
     * @param name
     *            The name of this count record
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the number pending of this count record
     * 
     * @param pending
     *            The number pending of this count record
     */
    protected void setPending(int pending) {
        this.pending = pending;
    }

    /**
     * Sets the number suspended of this count record
     * 
     * @param suspended
     *            The number suspended of this count record
     */
    protected void setSuspended(int suspended) {
        this.suspended = suspended;
    }

    /**
     * This is a do nothing method implemented for the sole purpose of getting
     * the JAXB marshaler to provide an XML attribute for the sum of the number
     * of executing, pending and suspended.
     * 
     * 
     * @param total
     *            This parameter is ignored
     */
    @SuppressWarnings("unused")
    protected void setTotal(int total) {
        // This is intentional
    }

}
