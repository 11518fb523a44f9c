package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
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
 *         &lt;element name="inboundTransfer" type="{http://nest.rallaren.gov/spade}InboundTransfer"/>
 *         &lt;element name="outboundTransfers" type="{http://nest.rallaren.gov/spade}OutboundTransfers"/>
 *         &lt;element name="archive" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" minOccurs="0"/>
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
@XmlType(name = "", propOrder = { "inboundTransfer", "outboundTransfers",
        "archive", "localId" })
@XmlRootElement(name = "inboundRegistration")
public class InboundRegistration {

    // Required. inboundTransfer and outboundTransfers must come first and second in the document,
    // as propOrder sets.
    @XmlElement(required = true)
    protected InboundTransfer inboundTransfer;

    @XmlElement(required = true)
    protected OutboundTransfers outboundTransfers;

    // Optional element. isArchive does not apply the schema default of true: it returns null when
    // the element was absent or never set, so callers decide what null means.
    @XmlElement(defaultValue = "true")
    protected Boolean archive;

    // Primitive int: a missing element leaves it at 0, so a stored 0 cannot be told apart from an
    // absent one. It is always written on output.
    protected int localId;

    // An XML attribute, so it stays out of propOrder, which lists only elements.
    @XmlAttribute(name = "inUse")
    protected Boolean inUse;

    /**
     * Gets the value of the inboundTransfer property.
     * 
     * @return possible object is {@link InboundTransfer }
     * 
     */
    public InboundTransfer getInboundTransfer() {
        return inboundTransfer;
    }

    /**
     * Sets the value of the inboundTransfer property.
     * 
     * @param value
     *            allowed object is {@link InboundTransfer }
     * 
     */
    public void setInboundTransfer(InboundTransfer value) {
        this.inboundTransfer = value;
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
        // A missing attribute counts as in use. Null maps to true, and only an explicit false
        // returns false.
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
        // Passing null clears the attribute, and isInUse then reports true.
        this.inUse = value;
    }

}
