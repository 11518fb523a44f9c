package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A description for the incoming flow that is used by SPADE
 * <p>
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * 
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="dropBox" type="{http://nest.rallaren.gov/spade}DropBox"/>
 *         &lt;element name="compress" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
 *         &lt;element name="archive" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
 *         &lt;element name="outboundTransfers" type="{http://nest.rallaren.gov/spade}OutboundTransfers"/>
 *         &lt;element name="copyLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="subcategory" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parameters" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="technicalContact" type="{http://nest.rallaren.gov/spade}Contact"/>
 *         &lt;element name="dataCenter" type="{http://nest.rallaren.gov/spade}Contact"/>
 *         &lt;element name="sensorName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="localId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *       &lt;attribute name="inUse" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dropBox", "compress", "archive",
        "outboundTransfers", "copyLocation", "category", "subcategory",
        "parameters", "description", "technicalContact", "dataCenter",
        "sensorName", "localId" })
@XmlRootElement(name = "registration")
public class Registration {

    // Required, and leads the element sequence. propOrder must name every element field: a field
    // added without a propOrder entry makes building the JAXB context fail.
    @XmlElement(required = true)
    protected DropBox dropBox;

    // Optional. When the element is absent this stays null, and isCompress returns that null
    // rather than the schema default of true.
    @XmlElement(defaultValue = "true")
    protected Boolean compress;

    // Same rule as compress: isArchive returns null when absent, not true.
    @XmlElement(defaultValue = "true")
    protected Boolean archive;

    // Required. It comes after compress and archive, so when both are omitted it directly follows
    // dropBox.
    @XmlElement(required = true)
    protected OutboundTransfers outboundTransfers;

    // Optional with no default. An absent element leaves null, and a null value is left out on
    // output.
    protected String copyLocation;

    // category, subcategory, parameters and description are marked required, but their setters
    // store null unchecked. A null string is omitted on output.
    @XmlElement(required = true)
    protected String category;

    @XmlElement(required = true)
    protected String subcategory;

    @XmlElement(required = true)
    protected String parameters;

    @XmlElement(required = true)
    protected String description;

    // Required contact, written before dataCenter.
    @XmlElement(required = true)
    protected Contact technicalContact;

    // Unlike technicalContact, this has no required flag. When null it is simply left out of the
    // output.
    protected Contact dataCenter;

    // Required, and written after dataCenter and before localId.
    @XmlElement(required = true)
    protected String sensorName;

    // Primitive int: a missing element gives 0, and 0 is always written on output because an int
    // cannot be null.
    protected int localId;

    // An attribute, so it is outside propOrder. Null is reported as in use by isInUse.
    @XmlAttribute(name = "inUse")
    protected Boolean inUse;

    /**
     * Gets the value of the dropBox property.
     * 
     * @return possible object is {@link DropBox }
     * 
     */
    public DropBox getDropBox() {
        return dropBox;
    }

    /**
     * Sets the value of the dropBox property.
     * 
     * @param value
     *            allowed object is {@link DropBox }
     * 
     */
    public void setDropBox(DropBox value) {
        this.dropBox = value;
    }

    /**
     * Gets the value of the compress property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isCompress() {
        return compress;
    }

    /**
     * Sets the value of the compress property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setCompress(Boolean value) {
        this.compress = value;
    }

    /**
     * Gets the value of the archive property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isArchive() {
        return archive;
    }

    /**
     * Sets the value of the archive property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setArchive(Boolean value) {
        this.archive = value;
    }

    /**
     * Gets the value of the outboundTransfers property.
     * 
     * @return possible object is {@link OutboundTransfers }
     * 
     */
    public OutboundTransfers getOutboundTransfers() {
        return outboundTransfers;
    }

    /**
     * Sets the value of the outboundTransfers property.
     * 
     * @param value
     *            allowed object is {@link OutboundTransfers }
     * 
     */
    public void setOutboundTransfers(OutboundTransfers value) {
        this.outboundTransfers = value;
    }

    /**
     * Gets the value of the copyLocation property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCopyLocation() {
        return copyLocation;
    }

    /**
     * Sets the value of the copyLocation property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCopyLocation(String value) {
        this.copyLocation = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets the value of the subcategory property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSubcategory() {
        return subcategory;
    }

    /**
     * Sets the value of the subcategory property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSubcategory(String value) {
        this.subcategory = value;
    }

    /**
     * Gets the value of the parameters property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getParameters() {
        return parameters;
    }

    /**
     * Sets the value of the parameters property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setParameters(String value) {
        this.parameters = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the technicalContact property.
     * 
     * @return possible object is {@link Contact }
     * 
     */
    public Contact getTechnicalContact() {
        return technicalContact;
    }

    /**
     * Sets the value of the technicalContact property.
     * 
     * @param value
     *            allowed object is {@link Contact }
     * 
     */
    public void setTechnicalContact(Contact value) {
        this.technicalContact = value;
    }

    /**
     * Gets the value of the dataCenter property.
     * 
     * @return possible object is {@link Contact }
     * 
     */
    public Contact getDataCenter() {
        return dataCenter;
    }

    /**
     * Sets the value of the dataCenter property.
     * 
     * @param value
     *            allowed object is {@link Contact }
     * 
     */
    public void setDataCenter(Contact value) {
        this.dataCenter = value;
    }

    /**
     * Gets the value of the sensorName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSensorName() {
        return sensorName;
    }

    /**
     * Sets the value of the sensorName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSensorName(String value) {
        this.sensorName = value;
    }

    /**
     * Gets the value of the localId property.
     * 
     */
    public int getLocalId() {
        return localId;
    }

    /**
     * Sets the value of the localId property.
     * 
     */
    public void setLocalId(int value) {
        this.localId = value;
    }

    /**
     * Gets the value of the inUse property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public boolean isInUse() {
        // An absent attribute reads as true. Only an explicit inUse="false" returns false.
        if (inUse == null) {
            return true;
        } else {
            return inUse;
        }
    }

    /**
     * Sets the value of the inUse property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setInUse(Boolean value) {
        // Null clears the attribute: it is not written on output, and isInUse reports true.
        this.inUse = value;
    }

}
