package gov.rallaren.nest.spade.rs;

import gov.rallaren.nest.common.rs.NamedResource;
import gov.rallaren.nest.common.rs.ResourceGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used when marshaling a collection of resources as XML. On the
 * other hand, JSON doesn't need a specialized ResourceGroup.
 * 
 * 
 */
@XmlType(propOrder = { "actions" })
public class ActionGroup extends ResourceGroup {

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected ActionGroup() {

    }

    /**
     * Constructor
     * 
     * @param name
     *            The name of this ActionGroup
     * @param description
     *            The description of this ActionGroup
     * @param actions
     *            The actions of this ActionGroup
     */
    public ActionGroup(String name,
                       String description,
                       List<NamedResource> actions) {
        // The actions list goes to the ResourceGroup constructor, and getActions reads it back
        // through getResources.
        super(name, description, actions);
    }

    /**
     * Returns the actions contained within this group.
     * 
     * @return The actions contained within this group
     */
    @XmlElement(name = "action")
    protected List<NamedResource> getActions() {
        // Each action is written as a repeated "action" element inside the group. The accessors
        // are protected but still bound because of the annotation.
        return getResources();
    }

    /**
     * Sets the actions for this group
     * 
     * @param actions
     *            The actions for the group
     */
    protected void setActions(List<NamedResource> actions) {
        // Used when unmarshalling: the incoming "action" list is passed to setResources.
        setResources(actions);
    }
}
