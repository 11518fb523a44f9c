package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the gov.rallaren.nest.spade.registry.xml.bind
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: gov.rallaren.nest.spade.registry.xml.bind
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Registration }
     * 
     */
    public Registration createRegistration() {
        // This @XmlRegistry lets a JAXBContext built on this package find every bound class. A new
        // bound class needs its own create method here. Each method returns a fresh instance with
        // all fields unset, so required elements stay null until set.
        return new Registration();
    }

    /**
     * Create an instance of {@link DropBox }
     * 
     */
    public DropBox createDropBox() {
        return new DropBox();
    }

    /**
     * Create an instance of {@link OutboundTransfers }
     * 
     */
    public OutboundTransfers createOutboundTransfers() {
        return new OutboundTransfers();
    }

    /**
     * Create an instance of {@link Contact }
     * 
     */
    public Contact createContact() {
        return new Contact();
    }

    /**
     * Create an instance of {@link InboundRegistration }
     * 
     */
    public InboundRegistration createInboundRegistration() {
        // InboundRegistration and Registration carry @XmlRootElement. The other types here appear
        // only nested inside them.
        return new InboundRegistration();
    }

    /**
     * Create an instance of {@link InboundTransfer }
     * 
     */
    public InboundTransfer createInboundTransfer() {
        return new InboundTransfer();
    }

    /**
     * Create an instance of {@link DropLocation }
     * 
     */
    public DropLocation createDropLocation() {
        return new DropLocation();
    }

    /**
     * Create an instance of {@link DropPattern }
     * 
     */
    public DropPattern createDropPattern() {
        return new DropPattern();
    }

}
