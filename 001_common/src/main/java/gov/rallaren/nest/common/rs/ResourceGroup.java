package gov.rallaren.nest.common.rs;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains information about a group of resource to described to a
 * client.
 *
 */
@XmlType(propOrder = { "name", "description" })
public
class ResourceGroup
{

    /**
     * The text describing the resources.
     */
    private String description;

    /**
     * The name of the resource.
     */
    private String name;

    /**
     * The <CODE>List<CODE> of resources to described to a client.
     */
    private List<NamedResource> resources;

    /**
     * Create a <CODE>ResourceGroup</CODE> object.
     */
    protected ResourceGroup()
    {

	// do nothing
    }

    /**
     * Create a <CODE>ResourceGroup</CODE> object.
     * 
     * @param name
     *            the name of the resource.
     * @param description
     *            the text describing the resource.
     * @param resources
     *            the <CODE>List<CODE> of resources to described to a client.
     */
    public ResourceGroup(final String name,
			 final String description,
			 final List<NamedResource> resources)
    {
	// The list is kept by reference, not copied, so later changes made by the caller show up in
	// this group.
	setDescription(description);
	setName(name);
	setResources(resources);
    }

    /**
     * getDescription property method.
     * 
     * @return the text describing the resource.
     */
    @XmlElement
    public
    String getDescription()
    {
	return description;
    }

    /**
     * getName property method.
     * 
     * @return the name of the resource.
     */
    @XmlElement
    public
    String getName()
    {
	return name;
    }

    // This property is protected, unannotated and absent from propOrder, so it is not bound to
    // XML. Binding it would also need an entry in propOrder, since JAXB rejects a propOrder that
    // omits a bound property.
    protected
    List<NamedResource> getResources()
    {
	return resources;
    }

    /**
     * setDescription property method.
     * 
     * @param value
     *            the text describing the resource.
     */
    protected
    void setDescription(final String value)
    {
	description = value;
    }

    /**
     * setName property method.
     * 
     * @param value
     *            the name of the resource.
     */
    protected
    void setName(final String value)
    {
	name = value;
    }

    protected
    void setResources(final List<NamedResource> value)
    {
	resources = value;
    }

}
