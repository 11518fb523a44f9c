package gov.rallaren.nest.lazarus.java;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the XML <code>collection</code> element that is used
 * when serializing a list.
 * 
 */
@XmlRootElement(name = "collection")
public class DataCollection {

    /**
     * The elements of the list.
     */
    private Collection<?> content;

    /**
     * Returns the elements of the list.
     * 
     * @return The elements of the list.
     */
    @XmlAnyElement(lax = true)
    public Collection<?> getContent() {
        // With lax set, elements whose class is known to the JAXB context are unmarshalled as
        // objects, and any others are kept as DOM elements.
        return content;
    }

    /**
     * Sets the elements of the list.
     * 
     * @param _content
     *            The elements of the list
     */
    public void setContent(final Collection<?> _content) {
        content = _content;
    }
}
