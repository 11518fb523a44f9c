package gov.rallaren.nest.spade.rs;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class describes a flow
 * 
 * 
 */
@XmlRootElement(name = "flow")
@XmlType(propOrder = { "uri", "timestamp", "subject", "slices" })
public class Flow {

    // A wildcard list, so any Slice subtype can be passed. setSlices stores the list as given.
    private List<? extends Slice> slices;

    private String subject;

    private Date timestamp;

    private URI uri;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Flow() {

    }

    /**
     * Constructor
     * 
     * @param uri
     *            The URI of this flow
     * @param subject
     *            The subject of this flow
     * @param slices
     *            The slices for this flow
     */
    public Flow(URI uri, String subject, List<? extends Slice> slices) {
        setSlices(slices);
        setSubject(subject);
        // The flow timestamp is the construction time, and toJSON reports that same instant.
        setTimestamp(new Date());
        setUri(uri);
    }

    /**
     * Returns the slices of this flow
     * 
     * @return The slices of this flow
     */
    @XmlElement(name = "slice")
    @XmlElementWrapper(name = "slices")
    public List<? extends Slice> getSlices() {
        return slices;
    }

    /**
     * Returns the subject of this flow
     * 
     * @return The subject of this flow
     */
    @XmlElement
    public String getSubject() {
        return subject;
    }

    /**
     * Returns the timestamp of this flow
     * 
     * @return The timestamp of this flow
     */
    @XmlElement
    protected Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the URI of this flow
     * 
     * @return The URI of this flow
     */
    @XmlElement
    protected URI getUri() {
        // Protected, but still marshalled because it is annotated.
        return uri;
    }

    /**
     * Sets the slices for this flow
     * 
     * @param slices
     *            The slices for this flow
     */
    protected void setSlices(List<? extends Slice> slices) {
        this.slices = slices;
    }

    /**
     * Sets the subject for this flow
     * 
     * @param subject
     *            The subject of this flow
     */
    protected void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Sets the timestamp for this flow
     * 
     * @param dateTime
     *            The timestamp for this flow
     */
    protected void setTimestamp(Date dateTime) {
        this.timestamp = dateTime;
    }

    /**
     * Sets the URI for this flow
     * 
     * @param uri
     *            The URI for this flow
     */
    protected void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * Returns this flow as a JSON document, with the slices in reverse order.
     * 
     * @return This flow as a JSON document
     */
    public String toJSON() {
        StringBuilder bytes = new StringBuilder();
        StringBuilder count = new StringBuilder();
        // Walks from the last slice to the first, so both arrays come out in reverse list order.
        // For an empty list the loop body never runs.
        int index = slices.size();
        String conjunction = "";
        while (--index > -1) {
            Slice slice = slices.get(index);
            long millis = slice.getWhenTaken().getTime();
            // Each slice adds a [millis,value] pair to both arrays. For example, slices at 1000 ms
            // with 5 bytes and at 2000 ms with 7 bytes yield "[2000,7],\n[1000,5]". The first pair
            // gets an empty conjunction.
            bytes.append(conjunction + "[" + millis + "," + slice.getBytes()
                         + "]");
            count.append(conjunction + "[" + millis + "," + slice.getCount()
                         + "]");
            conjunction = ",\n";
        }
        bytes.append("\n");
        count.append("\n");
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("\"uri\" : \"" + this.uri + "\",\n");
        // The timestamp is written as a millisecond count inside quotes, so it is a JSON string
        // rather than a number.
        sb.append("\"timestamp\" : \"" + this.timestamp.getTime() + "\",\n");
        sb.append("\"subject\" : \"" + this.subject + "\",\n");
        sb.append("\"bytes\" : [\n");
        // After the trailing newline, an empty builder has length 1. The pairs are added only if
        // any slice was written, so no slices gives "[\n]".
        if (bytes.length() > 1) {
            sb.append(bytes);
        }
        sb.append("],\n");
        sb.append("\"count\" : [\n");
        if (count.length() > 1) {
            sb.append(count);
        }
        sb.append("]\n");
        sb.append("}\n");
        return sb.toString();
    }

}
