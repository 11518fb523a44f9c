package gov.rallaren.nest.spade.rs;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * This class is used to contain the value and maximum value of a load returned
 * by an application.
 * 
 */
public class LoadValue {

    /**
     * Wrapper types let the JAXB constructor leave both fields null. The package constructor
     * always sets both.
     */
    private Float current;

    private Integer maximum;

    /**
     * Constructor used by JAXB
     * 
     * @see javax.xml.bind.Unmarshaller
     */
    @SuppressWarnings("unused")
    protected LoadValue() {

    }

    /**
     * 
     * Constructor
     * 
     * @param current
     *            The current value of the load
     * @param maximum
     *            The maximum value of the load
     */
    LoadValue(float current,
              int maximum) {
        this.current = current;
        this.maximum = maximum;
    }

    /**
     * @return The current value of the load
     */
    @XmlValue
    public Float getCurrent() {
        // Becomes the text content of the enclosing element.
        return current;
    }

    /**
     * @return The maximum value of the load
     */
    @XmlAttribute(name = "max")
    public Integer getMaximum() {
        // Written as attribute "max" on the same element.
        return maximum;
    }

    /**
     * @param current
     *            The current value of the load
     */
    protected void setCurrent(Float current) {
        this.current = current;
    }

    /**
     * @param maximum
     *            The maximum value of the load
     */
    protected void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

}
