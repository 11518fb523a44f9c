package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DropBox complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * 
 * &lt;complexType name="DropBox">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="location" type="{http://nest.rallaren.gov/spade}DropLocation"/>
 *         &lt;element name="pattern" type="{http://nest.rallaren.gov/spade}DropPattern"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DropBox", propOrder = { "location", "pattern" })
public class DropBox {

    // Required, so a valid document always has a location element. propOrder writes it before
    // pattern, whatever order the fields are declared in.
    @XmlElement(required = true)
    protected DropLocation location;

    // Also required. The setter still accepts null, and an instance built in code with a null
    // pattern is marshalled without this element.
    @XmlElement(required = true)
    protected DropPattern pattern;

    /**
     * Gets the value of the location property.
     * 
     * @return possible object is {@link DropLocation }
     * 
     */
    public DropLocation getLocation() {
        // Returns the stored reference as is, so changes to the returned DropLocation show up in
        // this DropBox.
        return location;
    }

    /**
     * Sets the value of the location property.
     * 
     * @param value
     *            allowed object is {@link DropLocation }
     * 
     */
    public void setLocation(DropLocation value) {
        this.location = value;
    }

    /**
     * Gets the value of the pattern property.
     * 
     * @return possible object is {@link DropPattern }
     * 
     */
    public DropPattern getPattern() {
        return pattern;
    }

    /**
     * Sets the value of the pattern property.
     * 
     * @param value
     *            allowed object is {@link DropPattern }
     * 
     */
    public void setPattern(DropPattern value) {
        this.pattern = value;
    }

}
