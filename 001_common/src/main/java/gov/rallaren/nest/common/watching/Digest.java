package gov.rallaren.nest.common.watching;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class represents the history changes to a resource.
 *
 */
@XmlRootElement(name = "digest")
@XmlType(propOrder = { "subject",
		       "uri",
		       "begin",
		       "end",
		       "issued",
		       "revoked",
		       "existing",
		       "pending" })
public
class Digest
{

    /**
     * The <CODE>Comparator</CODE> used to sort <CODE>DigestChange</CODE>s with
     * most recent <CODE>DigestChange</CODE>s first.
     */
    private static final Comparator<DigestChange> MOST_RECENT_FIRST = new Comparator<DigestChange>() {

	// Swapping the arguments reverses the natural order, so later times sort first. Like
	// compareTo, this throws NullPointerException if a compared change has no time.
	@Override
	public
	int compare(final DigestChange first,
		    final DigestChange second)
	{
	    return second.compareTo(first);
	}

    };

    /**
     * The when the digest period begins
     */
    private Date begin;

    /**
     * The when the digest period ends.
     */
    private Date end;

    /**
     * The list of existing items.
     */
    private List<String> existing;

    /**
     * The list of issued items.
     */
    private List<DigestChange> issued;

    /**
     * The list of pending items.
     */
    private List<String> pending;

    /**
     * The list of revoked items.
     */
    private List<DigestChange> revoked;

    /**
     * The subject of the digest.
     */
    private String subject;

    /**
     * The URI that points the digest.
     */
    private URI uri;

    /**
     * Create an empty <CODE>Digest</CODE> object.
     */
    public Digest()
    {
	// do nothing
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     */
    public Digest(final String subject,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued)
    {
	// Every constructor delegates to the full one. A list passed as null stays null, so its
	// wrapper element is omitted from the XML, while an empty list gives an empty wrapper.
	this(subject, null, begin, end, issued, null, null, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     */
    public Digest(final String subject,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked)
    {
	this(subject, null, begin, end, issued, revoked, null, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     */
    public Digest(final String subject,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing)
    {
	this(subject, null, begin, end, issued, revoked, existing, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     * @param pending
     *            the list of pending items.
     */
    public Digest(final String subject,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing,
		  final List<String> pending)
    {
	this(subject, null, begin, end, issued, revoked, existing, pending);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param issued
     *            the list of issued items.
     */
    public Digest(final String subject,
		  final List<? extends ChangedItem> issued)
    {
	// These overloads leave begin and end null, so the digest is written without period elements.
	this(subject, null, null, null, issued, null, null, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     */
    public Digest(final String subject,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked)
    {
	this(subject, null, null, null, issued, revoked, null, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     */
    public Digest(final String subject,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing)
    {
	this(subject, null, null, null, issued, revoked, existing, null);
    }

    /**
     * Create an <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     * @param pending
     *            the list of pending items.
     */
    public Digest(final String subject,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing,
		  final List<String> pending)
    {
	this(subject, null, null, null, issued, revoked, existing, pending);
    }

    /**
     * Create a <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param uri
     *            the URI that points to this <CODE>Digest</CODE>.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     */
    public Digest(final String subject,
		  final URI uri,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued)
    {
	this(subject, uri, begin, end, issued, null, null, null);
    }

    /**
     * Create a <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param uri
     *            the URI that points to this <CODE>Digest</CODE>.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     */
    public Digest(final String subject,
		  final URI uri,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked)
    {
	this(subject, uri, begin, end, issued, revoked, null, null);
    }

    /**
     * Create a <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param uri
     *            the URI that points to this <CODE>Digest</CODE>.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     */
    public Digest(final String subject,
		  final URI uri,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing)
    {
	this(subject, uri, begin, end, issued, revoked, existing, null);
    }

    /**
     * Create a <CODE>Digest</CODE> object.
     * 
     * @param subject
     *            the subject of the digest.
     * @param uri
     *            the URI that points to this <CODE>Digest</CODE>.
     * @param begin
     *            the when the digest period begins..
     * @param end
     *            the when the digest period ends..
     * @param issued
     *            the list of issued items.
     * @param revoked
     *            the list of revoked items.
     * @param existing
     *            the list of existing items.
     * @param pending
     *            the list of pending items.
     */
    public Digest(final String subject,
		  final URI uri,
		  final Date begin,
		  final Date end,
		  final List<? extends ChangedItem> issued,
		  final List<? extends ChangedItem> revoked,
		  final List<String> existing,
		  final List<String> pending)
    {
	// Dates, subject and uri are stored by reference; only the four lists are rebuilt below.
	setBegin(begin);
	setEnd(end);
	setSubject(subject);
	setUri(uri);
	{
	    // Each entry becomes a new DigestChange holding only its item and time, so the caller's
	    // list is neither reordered nor shared, and no extensions are carried over. A null entry
	    // throws NullPointerException. The sort is stable, so entries with equal times keep their
	    // input order.
	    if (null != issued) {
		final List<DigestChange> changes = new ArrayList<>();
		for (final ChangedItem change : issued) {
		    changes.add(new DigestChange(change.getItem(), change.getWhenItemChanged()));
		}
		// sort items with most recent items listed first.
		Collections.sort(changes, MOST_RECENT_FIRST);
		setIssued(changes);
	    }
	}
	{
	    // Revoked entries get the same copying and newest-first ordering as issued ones.
	    if (null != revoked) {
		final List<DigestChange> changes = new ArrayList<>();
		for (final ChangedItem change : revoked) {
		    changes.add(new DigestChange(change.getItem(), change.getWhenItemChanged()));
		}
		// sort items with most recent items listed first.
		Collections.sort(changes, MOST_RECENT_FIRST);
		setRevoked(changes);
	    }
	}
	// These are shallow copies, so later changes to the caller's lists do not affect this digest.
	if (null != existing) {
	    setExisting(new ArrayList<>(existing));
	}
	if (null != pending) {
	    setPending(new ArrayList<>(pending));
	}
    }

    /**
     * getBegin property method.
     *
     * @return the when the digest period begins..
     */
    @XmlElement
    public
    Date getBegin()
    {
	return begin;
    }

    /**
     * getEnd property method.
     *
     * @return the when the digest period ends..
     */
    @XmlElement
    public
    Date getEnd()
    {
	return end;
    }

    /**
     * getIssued property method.
     *
     * @return the list of issued items.
     */
    @XmlElement(name = "change")
    @XmlElementWrapper(name = "issued")
    public
    List<DigestChange> getIssued()
    {
	// This and the other list getters return the internal list itself, so changes made through
	// them alter this digest and its XML.
	return issued;
    }

    /**
     * getExisting property method.
     *
     * @return the list of existing items.
     */
    @XmlElement(name = "item")
    @XmlElementWrapper(name = "existing")
    public
    List<String> getExisting()
    {
	return existing;
    }

    /**
     * getPending property method.
     *
     * @return the list of pending items.
     */
    @XmlElement(name = "item")
    @XmlElementWrapper(name = "pending")
    public
    List<String> getPending()
    {
	return pending;
    }

    /**
     * getRevoked property method.
     *
     * @return the list of revoked items.
     */
    @XmlElement(name = "change")
    @XmlElementWrapper(name = "revoked")
    public
    List<DigestChange> getRevoked()
    {
	return revoked;
    }

    /**
     * getSubject property method.
     *
     * @return the subject of the digest.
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
     * @return The URI that points to this <CODE>Digest</CODE>.
     */
    @XmlElement
    public
    URI getUri()
    {
	return uri;
    }

    /**
     * setBegin property method.
     *
     * @param value
     *            the when the digest period begins..
     */
    protected
    void setBegin(final Date value)
    {
	begin = value;
    }

    /**
     * setEnd property method.
     *
     * @param value
     *            the when the digest period ends..
     */
    protected
    void setEnd(final Date value)
    {
	end = value;
    }

    /**
     * setExisting property method.
     *
     * @param value
     *            the list of existing items.
     */
    protected
    void setExisting(final List<String> value)
    {
	existing = value;
    }

    /**
     * setIssued property method.
     *
     * @param value
     *            the list of issued items.
     */
    protected
    void setIssued(final List<DigestChange> value)
    {
	issued = value;
    }

    /**
     * setPending property method.
     *
     * @param value
     *            the list of pending items.
     */
    protected
    void setPending(final List<String> value)
    {
	pending = value;
    }

    /**
     * setRevoked property method.
     *
     * @param value
     *            the list of revoked items.
     */
    protected
    void setRevoked(final List<DigestChange> value)
    {
	revoked = value;
    }

    /**
     * setSubject property method.
     *
     * @param value
     *            the subject of the digest.
     */
    public
    void setSubject(final String value)
    {
	// Subject and uri have public setters, unlike the other properties, so they can be assigned
	// after construction.
	subject = value;
    }

    /**
     * setUri property method.
     *
     * @param value
     *            the URI that points to this <CODE>Digest</CODE>.
     */
    public
    void setUri(final URI value)
    {
	uri = value;
    }

    /**
     * Writes a digest in XML format to a file
     * 
     * @param file
     *            the file path to output the digest.
     *
     * @throws IOException
     *             if an I/O error occurs whiles trying to open and create to
     *             the file.
     * @throws DigestException
     *             if an error occurs while marshaling this digest.
     */
    public
    void toFile(final File file) throws IOException,
				 DigestException
    {
	// The writer is closed even when marshalling fails, in which case the file may hold partial
	// output. FileWriter replaces any existing content.
	try (final Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
	    writeDigest(writer);
	}
    }

    /**
     * Marshals this <CODE>Digest</CODE> to a XML format
     * 
     * @param writer
     *            the <CODE>Writer</CODE> used to write the <CODE>Digest</CODE>
     *            in XML format.
     * 
     * @throws DigestException
     *             if an error occurs while marshaling this <CODE>Digest</CODE>.
     */
    private
    void writeDigest(final Writer writer) throws DigestException
    {
	try {
	    // A new JAXBContext is built on every call; this class caches none.
	    final JAXBContext context = JAXBContext.newInstance(Digest.class);
	    final Marshaller marshaller = context.createMarshaller();
	    // Formatted output puts each element on its own indented line, so the file can be read by
	    // hand.
	    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    marshaller.marshal(this, writer);
	} catch (final JAXBException e) {
	    throw new DigestException(e);
	}
    }

    /**
     * Creates an XML reader that neither reads DTDs nor resolves external
     * entities.
     * 
     * @param inputStream
     *            <CODE>InputStream</CODE> with the XML version of the digest.
     *
     * @return the reader of the supplied stream.
     * 
     * @throws JAXBException
     *             if the reader can not be created.
     */
    private static
    XMLStreamReader createReader(final InputStream inputStream) throws JAXBException
    {
	// Turning off DTD support and external entities stops the parser from fetching outside
	// resources or expanding entities declared in the document. These properties must be set
	// before the reader is created.
	final XMLInputFactory factory = XMLInputFactory.newFactory();
	factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	try {
	    return factory.createXMLStreamReader(inputStream);
	} catch (final XMLStreamException e) {
	    // This is wrapped as a JAXBException so that callers handle one exception type, which they
	    // turn into a DigestException.
	    throw new JAXBException(e);
	}
    }

    /**
     * Create a <CODE>Digest</CODE> from XML file
     * 
     * @param file
     *            the file containing the XML version of the digest.
     *
     * @return The digest report.
     * 
     * @throws FileNotFoundException
     *             if a file specified by the path name does not exist.
     * @throws DigestException
     *             if an error occurs while unmarshaling this digest.
     */
    public static
    Digest fromFile(final File file) throws DigestException,
				     FileNotFoundException
    {
	// FileNotFoundException comes from opening the file, before any XML is read. The stream is
	// closed on every path, and a failure to close it is a DigestException, as in fromURL.
	final InputStream inputStream = new FileInputStream(file);
	try (inputStream) {
	    return fromInputStream(inputStream);
	} catch (final IOException e) {
	    throw new DigestException(new JAXBException(e));
	}
    }

    /**
     * Create a <CODE>Digest</CODE> from XML <CODE>InputStream</CODE>
     * 
     * @param inputStream
     *            <CODE>InputStream</CODE> with the XML version of the digest.
     *
     * @return The digest report.
     * 
     * @throws DigestException
     *             if an error occurs while unmarshaling this digest.
     */
    public static
    Digest fromInputStream(final InputStream inputStream) throws DigestException
    {
	try {
	    final JAXBContext context = JAXBContext.newInstance(Digest.class);
	    final Unmarshaller unmarshaller = context.createUnmarshaller();
	    // The context knows only Digest, so a document whose root is not digest fails with a
	    // JAXBException before the cast is reached.
	    return (Digest) unmarshaller.unmarshal(createReader(inputStream));
	} catch (final JAXBException e) {
	    throw new DigestException(e);
	}
    }

    /**
     * Create a <CODE>Digest</CODE> from XML <CODE>String</CODE>.
     * 
     * @param string
     *            <CODE>String</CODE> with the XML version of the digest.
     *
     * @return The digest report.
     * 
     * @throws DigestException
     *             if an error occurs while unmarshaling this digest.
     */
    public static
    Digest fromString(final String string) throws DigestException
    {
	return fromInputStream(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Create a <CODE>Digest</CODE> from XML file referenced by
     * <CODE>URL</CODE>.
     * 
     * @param url
     *            the <CODE>URL</CODE> containing the XML version of the digest.
     *
     * @return The digest report.
     * 
     * @throws DigestException
     *             if an error occurs while unmarshaling this digest.
     */
    public static
    Digest fromURL(final URL url) throws DigestException
    {
	try {
	    final JAXBContext context = JAXBContext.newInstance(Digest.class);
	    final Unmarshaller unmarshaller = context.createUnmarshaller();
	    // The stream is closed on every path. An I/O failure while opening or reading is wrapped
	    // in a JAXBException, so it reaches the caller as a DigestException in the same form as a
	    // parse error.
	    try (final InputStream inputStream = url.openStream()) {
		return (Digest) unmarshaller.unmarshal(createReader(inputStream));
	    }
	} catch (final JAXBException e) {
	    throw new DigestException(e);
	} catch (final IOException e) {
	    throw new DigestException(new JAXBException(e));
	}
    }

    /**
     * Returns an XML string representation of this object.
     * 
     * @return an XML string representation of this object
     */
    @Override
    public
    String toString()
    {
	try {
	    final StringWriter writer = new StringWriter();
	    writeDigest(writer);
	    return writer.toString();
	} catch (final DigestException e) {
	    // toString cannot throw checked exceptions, so a marshalling failure surfaces as a
	    // RuntimeException.
	    throw new RuntimeException(e);
	}
    }

}
