package gov.rallaren.nest.common.xml.item;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class can hold an name-value pair.
 * 
 */
@XmlType(propOrder = { "name", "itemValue" })
public class Item {

    private String name;

    private Value value;

    /**
     * Creates Item using no arguments.
     */
    protected Item() {
        // Needed for JAXB to create instances when unmarshalling. The value stays null until a
        // setter runs.
        super();
    }

    /**
     * Creates Item using input name and value.
     * 
     * @param name
     *            the input name.
     * @param value
     *            the input value.
     */
    public Item(final String name,
                final Object value) {
        super();
        setName(name);
        setValue(value);
    }

    /**
     * Gets the name value.
     * 
     * @return the name value.
     */
    @XmlElement
    public String getName() {

        return this.name;
    }

    /**
     * Gets the object of the value.
     * 
     * @return the object of the value.
     */
    @XmlElement(name = "value")
    public Value getItemValue() {

        // JAXB writes this property as the value element. Its property name, itemValue, is what
        // propOrder must list.
        return this.value;
    }

    /**
     * Gets the object that this contains.
     * 
     * @return the object that this contains.
     */
    @XmlTransient
    public Object getValue() {

        // Throws NullPointerException when no Value has been set, as after the no-argument
        // constructor. A Value holding null returns null instead.
        return this.value.getObject();
    }

    /**
     * Sets the name value accordingly.
     * 
     * @param name
     *            an input name value.
     */
    public void setName(final String name) {

        this.name = name;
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
     * Sets the object that this contains.
     * 
     * @param object
     *            an input object.
     */
    public void setValue(final Object object) {

        // Always wraps, so even a null object leaves a non-null Value and getValue returns null.
        setItemValue(new Value(object));
    }
}
