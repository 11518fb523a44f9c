package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DropPattern complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * 
 * &lt;complexType name="DropPattern">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prefix" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="dataSuffix" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="semaphoreSuffix" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DropPattern", propOrder = { "prefix", "dataSuffix",
        "semaphoreSuffix" })
public class DropPattern {

    // All three strings are required and are marshalled in the order prefix, dataSuffix,
    // semaphoreSuffix. Reordering these fields does not change the output; only editing propOrder
    // does.
    @XmlElement(required = true)
    protected String prefix;

    // dataSuffix and semaphoreSuffix are independent values. Nothing here stops them from being
    // equal or empty.
    @XmlElement(required = true)
    protected String dataSuffix;

    // Stored as read from the document. It is null only when the object is built in code and this
    // setter is never called.
    @XmlElement(required = true)
    protected String semaphoreSuffix;

    /**
     * Gets the value of the prefix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPrefix(String value) {
        this.prefix = value;
    }

    /**
     * Gets the value of the dataSuffix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDataSuffix() {
        return dataSuffix;
    }

    /**
     * Sets the value of the dataSuffix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDataSuffix(String value) {
        this.dataSuffix = value;
    }

    /**
     * Gets the value of the semaphoreSuffix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSemaphoreSuffix() {
        return semaphoreSuffix;
    }

    /**
     * Sets the value of the semaphoreSuffix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSemaphoreSuffix(String value) {
        this.semaphoreSuffix = value;
    }

}
