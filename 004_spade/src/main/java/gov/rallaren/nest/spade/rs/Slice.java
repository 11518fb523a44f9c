package gov.rallaren.nest.spade.rs;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to report the amount of data that passed through a flow
 * during one slice of time.
 * 
 */
@XmlType(propOrder = { "whenTaken", "bytes", "count" })
public class Slice {

    private long bytes;

    private int count;

    private Date whenTaken;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected Slice() {

    }

    /**
     * Constructor
     * 
     * @param whenTaken
     *            The date and time this slice was taken
     * @param bytes
     *            The number of bytes in this slice
     * @param count
     *            The number of items in this slice
     */
    public Slice(Date whenTaken,
                 long bytes,
                 int count) {
        setBytes(bytes);
        setCount(count);
        setWhenTaken(whenTaken);
    }

    /**
     * Returns the number of bytes in this slice
     * 
     * @return The number of bytes in this slice
     */
    @XmlElement
    public long getBytes() {
        return bytes;
    }

    /**
     * Returns the number of items in this slice
     * 
     * @return The number of items in this slice
     */
    @XmlElement
    public int getCount() {
        return count;
    }

    /**
     * Returns the date and time this slice was taken
     * 
     * @return The date and time this slice was taken
     */
    @XmlElement
    public Date getWhenTaken() {
        return whenTaken;
    }

    /**
     * Sets the number of bytes in this slice
     * 
     * @param bytes
     *            The number of bytes in this slice
     */
    protected void setBytes(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Sets the number of items in this slice
     * 
     * @param count
     *            The number of items in this slice
     */
    protected void setCount(int count) {
        this.count = count;
    }

    /**
     * Sets the date and time this slice was taken
     * 
     * @param dateTime
     *            The date and time this slice was taken
     */
    protected void setWhenTaken(Date dateTime) {
        this.whenTaken = dateTime;
    }

}
