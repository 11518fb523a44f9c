package gov.rallaren.nest.common.xml.item;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class can be used to contain a non JAXB object.
 * 
 */
@XmlRootElement(name = "non_jaxb_object")
public class NonJAXBObject {

    private Value value;

    /**
     * Creates NonJAXBObject using no arguments.
     */
    protected NonJAXBObject() {
        // Needed for JAXB unmarshalling. The value stays null until setItemValue or setValue runs.
        super();
    }

    /**
     * Creates NonJAXBObject using the input value.
     * 
     * @param value
     *            the input value.
     */
    public NonJAXBObject(final Object value) {
        super();
        setValue(value);
    }

    /**
     * Gets the object of the value.
     * 
     * @return the object of the value.
     */
    @XmlElement(name = "value")
    public Value getItemValue() {

        // Only this wrapper is marshalled, under the element value, since getValue is transient.
        return this.value;
    }

    /**
     * Gets the non-JAXB object.
     * 
     * @return the non-JAXB object.
     */
    @XmlTransient
    public Object getValue() {

        // Throws NullPointerException if no Value has been set yet.
        return this.value.getObject();
    }

    /**
     * Sets the value of the object.
     * 
     * @param value
     *            the value of the object.
     */
    public void setItemValue(final Value value) {

        this.value = value;
    }

    /**
     * Sets the value accordingly.
     * 
     * @param object
     *            an input object.
     */
    public void setValue(final Object object) {

        setItemValue(new Value(object));
    }
}
