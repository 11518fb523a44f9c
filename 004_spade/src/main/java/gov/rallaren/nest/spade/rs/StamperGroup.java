package gov.rallaren.nest.spade.rs;

import gov.rallaren.nest.common.rs.NamedResource;
import gov.rallaren.nest.common.rs.ResourceGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used when marshaling a collection of time stampers as XML.
 * 
 */
@XmlType(propOrder = { "stampers" })
public class StamperGroup extends ResourceGroup {

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected StamperGroup() {

    }

    /**
     * Constructor
     * 
     * @param name
     *            The name of this StamperGroup
     * @param description
     *            The description of this StamperGroup
     * @param stampers
     *            The stampers of this StamperGroup
     */
    public StamperGroup(String name,
                        String description,
                        List<NamedResource> stampers) {
        super(name, description, stampers);
    }

    /**
     * Returns the stampers contained within this group.
     * 
     * @return The stampers contained within this group
     */
    @XmlElement(name = "time_stamper")
    protected List<NamedResource> getStampers() {
        return getResources();
    }

    /**
     * Sets the stampers for this group
     * 
     * @param stampers
     *            The stampers for the group
     */
    protected void setStampers(List<NamedResource> stampers) {
        setResources(stampers);
    }
}
