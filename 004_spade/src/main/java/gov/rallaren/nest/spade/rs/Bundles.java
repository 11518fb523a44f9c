package gov.rallaren.nest.spade.rs;

import java.net.URI;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to report the identities of a collection of bundles.
 * 
 */
@XmlRootElement(name = "bundles")
@XmlType(propOrder = { "uri", "identities" })
public class Bundles {

    // Marshalled in the Collection's own iteration order, so a set without ordering gives no fixed
    // order.
    private Collection<String> identities;

    private URI uri;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Bundles() {

    }

    /**
     * Constructor
     * 
     * @param uri
     *            The URI of these bundles
     * @param identities
     *            The identities of these bundles
     */
    public Bundles(URI uri,
                   Collection<String> identities) {
        // The identities collection is stored by reference, not copied.
        setIdentities(identities);
        setUri(uri);
    }

    /**
     * Returns the identities of these bundles.
     * 
     * @return The identities of these bundles.
     */
    @XmlElement(name = "bundle")
    public Collection<String> getIdentities() {
        // There is no wrapper: each identity becomes a sibling "bundle" element after uri.
        return identities;
    }

    /**
     * Returns the URI of these bundles
     * 
     * @return The URI of these bundles
     */
    @XmlElement
    public URI getUri() {
        return uri;
    }

    /**
     * Sets the identities of these bundles
     * 
     * @param identities
     *            the identities of these bundles
     */
    protected void setIdentities(Collection<String> identities) {
        this.identities = identities;
    }

    /**
     * Sets the URI of these bundles
     * 
     * @param uri
     *            The URI of these bundles
     */
    protected void setUri(URI uri) {
        this.uri = uri;
    }

}
