package gov.rallaren.nest.common.xml.item;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This class represents a value object of a name-value pair.
 * 
 */
@XmlJavaTypeAdapter(ValueAdapter.class)
public class Value {

    /**
     * Held untyped. Converting it to and from XML is left to ValueAdapter, named on the class.
     */
    private Object object;

    /**
     * Creates Value using no arguments.
     */
    protected Value() {
        // Leaves object null. Only subclasses and this package can call it.
        super();
    }

    /**
     * Creates Value using the input object.
     * 
     * @param object
     *            the input object.
     */
    public Value(final Object object) {
        super();
        this.object = object;
    }

    /**
     * Gets the object that this contains.
     * 
     * @return the object that this contains.
     */
    public Object getObject() {

        return this.object;
    }

    /**
     * Sets the object accordingly.
     * 
     * @param object
     *            the object.
     */
    protected void setObject(final Object object) {

        this.object = object;
    }
}
