package gov.rallaren.nest.spade.rs;

import gov.rallaren.nest.common.rs.NamedResource;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to report the state of an application.
 * 
 */
@XmlRootElement(name = "application")
@XmlType(propOrder = { "uri", "identity", "loads", "counts", "placement",
        "flows", "timeStamps", "stampers", "actionGroups", "specification",
        "implementation" })
public class Application {

    // Fields are private and bound through the annotated getters. propOrder names these property
    // names, not their element names; for example, actionGroups is written as "actions".
    private List<ActionGroup> actionGroups;

    private Counts counts;

    // Written inside a "flows" wrapper, one "flow" element per entry.
    private List<NamedResource> flows;

    private String identity;

    private String implementation;

    private Loads loads;

    private URI placement;

    // Marshalled as element "time_stampers", but propOrder still refers to it as "stampers".
    private StamperGroup stampers;

    private String specification;

    // Marshalled as "time_stamps", though its property name in propOrder is timeStamps.
    private URI timeStamps;

    private URI uri;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Application() {
    }

    /**
     * Constructor
     * 
     * @param uri
     *            The URI of this application
     * @param identity
     *            The identity of this application
     * @param counts
     *            The counts of this application
     * @param loads
     *            The loads of this application
     * @param placement
     *            The placements of this application
     * @param flows
     *            The flows for this application
     * @param timeStamps
     *            The timeStamps for this application
     * @param stampers
     *            The stampers for this application
     * @param actions
     *            The actions for this application
     * @param specification
     *            The specification of this application
     * @param implementation
     *            The implementation of this application
     */
    Application(URI uri,
                String identity,
                Counts counts,
                Loads loads,
                URI placement,
                List<NamedResource> flows,
                URI timeStamps,
                StamperGroup stampers,
                List<ActionGroup> actions,
                String specification,
                String implementation) {
        // The constructor is package-private, so only code in this package builds filled
        // instances. Each setter writes its own field, so call order does not matter. The lists
        // are stored by reference, not copied, so later changes by the caller appear when this is
        // marshalled.
        setActionGroups(actions);
        setCounts(counts);
        setFlows(flows);
        setIdentity(identity);
        setImplementation(implementation);
        setLoads(loads);
        setPlacement(placement);
        setSpecification(specification);
        setStampers(stampers);
        setTimeStamps(timeStamps);
        setUri(uri);
    }

    /**
     * Returns the action groups of this application.
     * 
     * @return The action groups of this application
     */
    @XmlElement(name = "actions")
    public List<ActionGroup> getActionGroups() {
        // There is no wrapper: each ActionGroup becomes its own "actions" element, repeated once
        // per group. A null list writes nothing.
        return actionGroups;
    }

    /**
     * Returns the counts of this application.
     * 
     * @return The counts of this application.
     */
    @XmlElement
    public Counts getCounts() {
        return counts;
    }

    /**
     * Returns the flows of this application
     * 
     * @return The flows of this application
     */
    @XmlElement(name = "flow")
    @XmlElementWrapper(name = "flows")
    public List<NamedResource> getFlows() {
        // The "flows" wrapper holds one "flow" per NamedResource. A null list omits the wrapper
        // entirely.
        return flows;
    }

    /**
     * Returns the identity of this application
     * 
     * @return The identity of this application
     */
    @XmlElement
    public String getIdentity() {
        return identity;
    }

    /**
     * Returns the implementation of this application
     * 
     * @return The implementation of this application
     */
    @XmlElement
    public String getImplementation() {
        return implementation;
    }

    /**
     * Returns the loads for this application
     * 
     * @return The loads for this application
     */
    @XmlElement
    public Loads getLoads() {
        return loads;
    }

    /**
     * Returns the URI of the placement of this application
     * 
     * @return The URI of the placement of this application
     */
    @XmlElement
    public URI getPlacement() {
        return placement;
    }

    /**
     * Returns the specification that this application is implementing
     * 
     * @return The specification that this application is implementing
     */
    @XmlElement
    public String getSpecification() {
        return specification;
    }

    /**
     * Returns the stampers used by this application
     * 
     * @return The stampers used by this application
     */
    @XmlElement(name = "time_stampers")
    public StamperGroup getStampers() {
        return stampers;
    }

    /**
     * Returns the URL of the timestamps of this application
     * 
     * @return The URL of the timestamps of this application
     */
    @XmlElement(name = "time_stamps")
    public URI getTimeStamps() {
        return timeStamps;
    }

    /**
     * Returns the URL of this application
     * 
     * @return The URL of this application
     */
    @XmlElement(name = "uri")
    public URI getUri() {
        // Listed first in propOrder, so the uri element always leads the output.
        return uri;
    }

    /**
     * Sets the action groups for this application
     * 
     * @param actionGroups
     *            The action groups for this application
     */
    protected void setActionGroups(List<ActionGroup> actionGroups) {
        // Stores the given list itself, with no copy or null check.
        this.actionGroups = actionGroups;
    }

    /**
     * Sets the counts for this application
     * 
     * @param counts
     *            The counts for this application
     */
    protected void setCounts(Counts counts) {
        this.counts = counts;
    }

    /**
     * Sets the flows for this application
     * 
     * @param flows
     *            The flows for this application
     */
    protected void setFlows(List<NamedResource> flows) {
        this.flows = flows;
    }

    /**
     * Sets the identity for this application
     * 
     * @param identity
     *            The identity for this application
     */
    protected void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Sets the implementation for this application
     * 
     * @param implementation
     *            The implementation for this application
     */
    protected void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    /**
     * Sets the loads for this application
     * 
     * @param loads
     *            The loads of this application
     */
    protected void setLoads(Loads loads) {
        this.loads = loads;
    }

    /**
     * Sets the placement for this application
     * 
     * @param placement
     *            The placement for this application
     */
    protected void setPlacement(URI placement) {
        this.placement = placement;
    }

    /**
     * Sets the specification for this application
     * 
     * @param specification
     *            The specification for this application
     */
    protected void setSpecification(String specification) {
        this.specification = specification;
    }

    /**
     * Sets the stampers for this application
     * 
     * @param stampers
     *            The stampers for this application
     */
    protected void setStampers(StamperGroup stampers) {
        this.stampers = stampers;
    }

    /**
     * Sets the URI of the time stamps of this application
     * 
     * @param timeStamps
     *            The URI of the time stamps of this application
     */
    protected void setTimeStamps(URI timeStamps) {
        this.timeStamps = timeStamps;
    }

    /**
     * Sets the URI of this application
     * 
     * @param uri
     *            The URI of this application
     */
    protected void setUri(URI uri) {
        this.uri = uri;
    }

}
