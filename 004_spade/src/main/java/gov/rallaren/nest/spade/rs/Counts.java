package gov.rallaren.nest.spade.rs;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to return the counts of an application
 * 
 * 
 */
@XmlRootElement
@XmlType(propOrder = { "uri", "timestamp", "totals", "activities" })
public class Counts {

    // @XmlRootElement has no name here, so the root element takes the default derived from the
    // class name, "counts".
    private List<Count> activities;

    private Date timestamp;

    private Count totals;

    private URI uri;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Counts() {

    }

    /**
     * Constructor
     * 
     * @param uri
     *            The URI of this Counts
     * @param totals
     *            The total of all the counts for this Counts
     * @param activities
     *            The individual activities for this Counts
     */
    Counts(URI uri,
           Count totals,
           List<Count> activities) {
        setActivities(activities);
        // The timestamp is taken when this object is built, not when it is marshalled. A Counts
        // kept and sent later reports its build time.
        setTimestamp(new Date());
        setTotals(totals);
        setUri(uri);
    }

    /**
     * Returns the individual activities for this Counts
     * 
     * @return The individual activities for this Counts
     */
    @XmlElement(name = "activity")
    @XmlElementWrapper(name = "activities")
    public List<Count> getActivities() {
        // A wrapped list: an "activities" element holding one "activity" per Count. totals is a
        // separate Count written before it.
        return activities;
    }

    /**
     * Returns the timestamp of this Counts
     * 
     * @return The timestamp for this Counts
     */
    @XmlElement
    protected Date getTimestamp() {
        // Protected, but still marshalled because it is annotated.
        return timestamp;
    }

    /**
     * Returns the total of all the activities for this Counts
     * 
     * @return The total of all the activities for this Counts
     */
    @XmlElement
    public Count getTotals() {
        return totals;
    }

    /**
     * Returns the URI of this Counts
     * 
     * @return The URI for this Counts
     */
    @XmlElement
    public URI getUri() {
        return uri;
    }

    /**
     * Sets the individual activities for this Counts
     * 
     * @param activities
     *            The individual activities for this Counts
     */
    protected void setActivities(List<Count> activities) {
        this.activities = activities;
    }

    /**
     * Sets the timestamp of this Counts
     * 
     * @param dateTime
     *            The timestamp of this Counts
     */
    protected void setTimestamp(Date dateTime) {
        this.timestamp = dateTime;
    }

    /**
     * Sets the total of all the activities for this Counts
     * 
     * @param total
     *            The total of all the activities for this Counts
     */
    protected void setTotals(Count total) {
        this.totals = total;
    }

    /**
     * Sets the URI of this Counts
     * 
     * @param uri
     *            The URI for this Counts
     */
    protected void setUri(URI uri) {
        this.uri = uri;
    }

}
