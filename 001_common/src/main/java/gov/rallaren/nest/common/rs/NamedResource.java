package gov.rallaren.nest.common.rs;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains information about a resource to described to a client.
 *
 */
@XmlType(propOrder = { "name", "description", "uri" })
public
class NamedResource
{

    /**
     * The text describing the resource..
     */
    private String description;

    /**
     * The name of the resource.
     */
    private String name;

    /**
     * The URI pointing to the resource.
     */
    private URI uri;

    /**
     * Create a <CODE>NamedResource</CODE> object.
     */
    protected NamedResource()
    {

	// do nothing
    }

    /**
     * Create a <CODE>NamedResource</CODE> object.
     *
     * @param name
     *            the name of the resource.
     * @param description
     *            the text describing the resource.
     * @param uri
     *            the URI pointing to the resource.
     */
    public NamedResource(final String name,
			 final String description,
			 final URI uri)
    {
	// Values are stored as given, with no null checks. A null field is left out when JAXB writes
	// the element, and the elements are written in the order name, description, uri, as fixed by
	// propOrder.
	setDescription(description);
	setName(name);
	setUri(uri);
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

    /**
     * getUri property method.
     *
     * @return The URI pointing to resource.
     */
    @XmlElement
    public
    URI getUri()
    {
	// JAXB writes the URI as its string form, so a relative URI stays relative in the output.
	return uri;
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

    /**
     * setUri property method.
     *
     * @param value
     *            the URI pointing to resource.
     */
    protected
    void setUri(final URI value)
    {
	uri = value;
    }
}
