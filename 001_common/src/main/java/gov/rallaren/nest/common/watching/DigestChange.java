package gov.rallaren.nest.common.watching;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * This class reports a change in a items.
 *
 */
@XmlType(propOrder = { "item", "time", "extensions" })
public
class DigestChange implements ChangedItem
{

    /**
     * The list of non-JAXB schema elements associated with this
     * <CODE>DigestChange</CODE>.
     */
    private List<Element> extensions;

    /**
     * The item changed.
     */
    private String item;

    /**
     * The time the item changed.
     */
    private Date time;

    /**
     * Create an empty <CODE>DigestChange</CODE> object.
     */
    protected DigestChange()
    {
	// do nothing
    }

    /**
     * Create an <CODE>DigestChange</CODE> object.
     * 
     * @param item
     *            the item changed.
     * @param time
     *            the time the item changed.
     */
    public DigestChange(final String item,
			final Date time)
    {
	setItem(item);
	setTime(time);
    }

    /**
     * Create an <CODE>DigestChange</CODE> with the item and time of another
     * one.
     * 
     * @param rhs
     *            the <CODE>DigestChange</CODE> to copy.
     */
    public DigestChange(final DigestChange rhs)
    {
	// Only item and time are copied; the copy starts with no extensions.
	setItem(rhs.getItem());
	setTime(rhs.getTime());

    }

    // This orders by time alone, so two changes with equal times but different items compare as 0.
    // equals is not overridden, so this order does not match equality. A null time on either side
    // throws NullPointerException.
    @Override
    public
    int compareTo(final ChangedItem o)
    {
	return getWhenItemChanged().compareTo(o.getWhenItemChanged());
    }

    /**
     * getExtensions property method.
     *
     * @return the list of non-JAXB schema elements associated with this
     *         <CODE>DigestChange</CODE>.
     */
    @XmlAnyElement
    public
    List<Element> getExtensions()
    {
	// On unmarshal, child elements with no mapped property are collected here as DOM elements, and
	// on marshal they are written back after time.
	return extensions;
    }

    /**
     * getItem property method.
     *
     * @return The item changed.
     */
    @XmlElement
    @Override
    public
    String getItem()
    {
	return item;
    }

    /**
     * Returns the time the item has changed
     *
     * @return the time the item has changed
     */
    @XmlTransient
    @Override
    public
    Date getWhenItemChanged()
    {
	// This is marked transient so the time is written once, under the time element from getTime.
	return getTime();
    }

    /**
     * getTime property method.
     *
     * @return The time the item changed.
     */
    @XmlElement
    public
    Date getTime()
    {
	return time;
    }

    /**
     * setExtensions property method.
     *
     * @param value
     *            The list of non-JAXB schema elements associated with this
     *            <CODE>DigestChange</CODE>.
     */
    public
    void setExtensions(final List<Element> value)
    {
	extensions = value;
    }

    /**
     * setItem property method.
     *
     * @param value
     *            The item changed.
     */
    public
    void setItem(final String value)
    {
	item = value;
    }

    /**
     * setTime property method.
     *
     * @param value
     *            The time the item changed.
     */
    public
    void setTime(final Date value)
    {
	time = value;
    }

}
