package gov.rallaren.nest.spade.rs;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to returns the load of an application
 * 
 */
@XmlRootElement(name = "loads")
@XmlType(propOrder = { "uri", "timestamp", "totals", "activities" })
public class Loads {

    // The root element is named "loads". Elements follow propOrder: uri, timestamp, totals, then
    // activities.
    private List<Load> activities;

    private Date timestamp;

    private Load totals;

    private URI uri;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Loads() {

    }

    /**
     * Constructor
     * 
     * @param uri
     *            The URI of this load group
     * @param totals
     *            The total of all the loads for this load group
     * @param activities
     *            The individual activities for this load group
     */
    Loads(URI uri,
          Load totals,
          List<Load> activities) {
        setActivities(activities);
        // The timestamp is taken at construction, not at marshalling, so a kept Loads reports its
        // build time.
        setTimestamp(new Date());
        setTotals(totals);
        setUri(uri);
    }

    /**
     * Returns the individual activities for this load group
     * 
     * @return The individual activities for this load group
     */
    @XmlElement(name = "activity")
    @XmlElementWrapper(name = "activities")
    public List<Load> getActivities() {
        // A wrapped list: an "activities" element holding one "activity" per Load. A null list
        // omits the wrapper.
        return activities;
    }

    /**
     * Returns the timestamp of this load group
     * 
     * @return The timestamp for this load group
     */
    @XmlElement
    protected Date getTimestamp() {
        // Protected, but still marshalled because it is annotated.
        return timestamp;
    }

    /**
     * Returns the total of all the activities for this load group
     * 
     * @return The total of all the activities for this load group
     */
    @XmlElement
    public Load getTotals() {
        return totals;
    }

    /**
     * Returns the URI of this load group
     * 
     * @return The URI for this load group
     */
    @XmlElement
    public URI getUri() {
        return uri;
    }

    /**
     * Sets the individual activities for this load group
     * 
     * @param activities
     *            The individual activities for this load group
     */
    protected void setActivities(List<Load> activities) {
        // Stores the given list itself, so later changes by the caller show up when marshalled.
        this.activities = activities;
    }

    /**
     * Sets the timestamp of this load group
     * 
     * @param dateTime
     *            The timestamp of this load group
     */
    protected void setTimestamp(Date dateTime) {
        this.timestamp = dateTime;
    }

    /**
     * Sets the total of all the activities for this load group
     * 
     * @param total
     *            The total of all the activities for this load group
     */
    protected void setTotals(Load total) {
        this.totals = total;
    }

    /**
     * Sets the URI of this load group
     * 
     * @param uri
     *            The URI for this load group
     */
    protected void setUri(URI uri) {
        this.uri = uri;
    }

}
