package gov.rallaren.nest.common.watching;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class stores a collection of digests to report back to a client.
 *
 */
@XmlRootElement(name = "digests")
@XmlType(propOrder = { "subject",
		       "uri",
		       "collection" })
public
class Digests
{

    /**
     * collection of digest to report back to the client.
     */
    private List<Digest> collection;

    /**
     * subject of all the <CODE>Digest</CODE>s to report back to the client.
     */
    private String subject;

    /**
     * URI to this <CODE>Digests</CODE>.
     */
    private URI uri;

    /**
     * Create a empty <CODE>Digests</CODE>.
     */
    protected Digests()
    {
	// do nothing
    }

    /**
     * Create a <CODE>Digests</CODE> with no URI and subject.
     * 
     * @param collection
     *            A collection of digest to report back to the client.
     */
    public Digests(final List<Digest> collection)
    {
	// A subject or uri left null is omitted from the XML.
	this(null, null, collection);
    }

    /**
     * Create a <CODE>Digests</CODE> with no URI and a subject.
     * 
     * @param subject
     *            the subject of all the <CODE>Digest</CODE>s to report back to
     *            the client.
     * @param collection
     *            A collection of digest to report back to the client.
     */
    public Digests(final String subject,
		   final List<Digest> collection)
    {
	this(subject, null, collection);
    }

    /**
     * Create a <CODE>Digests</CODE>.
     * 
     * @param subject
     *            the subject of all the <CODE>Digest</CODE>s to report back to
     *            the client.
     * @param uri
     *            the URI of this <CODE>Digests</CODE>.
     * @param collection
     *            A collection of digest to report back to the client.
     */
    public Digests(final String subject,
		   final URI uri,
		   final List<Digest> collection)
    {
	// The list is kept by reference, not copied, so later changes by the caller appear in the
	// output.
	setCollection(collection);
	setSubject(subject);
	setUri(uri);
    }

    /**
     * getCollection property method.
     * 
     * @return the collection of digest to report back to the client.
     */
    @XmlElement(name = "digest")
    public
    List<Digest> getCollection()
    {
	// Each entry is written as its own digest element directly under digests, with no wrapper,
	// after subject and uri.
	return collection;
    }

    /**
     * getSubject property method.
     * 
     * @return the subject of all the <CODE>Digest</CODE>s to report back to the
     *         client.
     */
    @XmlElement
    public
    String getSubject()
    {
	return subject;
    }

    /**
     * getUri property method.
     * 
     * @return the URI of this <CODE>Digests</CODE>.
     */
    @XmlElement
    public
    URI getUri()
    {
	return uri;
    }

    /**
     * setCollection property method.
     * 
     * @param value
     *            the collection of digest to report back to the client.
     */
    public
    void setCollection(final List<Digest> value)
    {
	// Only the collection has a public setter. Subject and uri can be replaced after construction
	// only from this package or by subclasses.
	collection = value;
    }

    /**
     * setSubject property method.
     * 
     * @param value
     *            the subject of all the <CODE>Digest</CODE>s to report back to
     *            the client.
     */
    protected
    void setSubject(final String value)
    {
	subject = value;
    }

    /**
     * setUri property method.
     * 
     * @param value
     *            the URI of this <CODE>Digests</CODE>.
     */
    protected
    void setUri(final URI value)
    {
	uri = value;
    }

}
