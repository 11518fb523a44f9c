package gov.rallaren.nest.common.monitor;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class implements a simple name value pair.
 *
 */
public class Attribute {

	/**
	 * Marshalled through its getter as the required element "param-name".
	 */
	private String name;

	/**
	 * Marshalled through its getter as the required element "param-value".
	 */
	private String value;

	/**
	 * Creates an instance with no name or value set.
	 */
	protected Attribute() {
	}

	/**
	 * A simple constructor to set the values of the name and value attributes.
	 * 
	 * @param name
	 *            the value to use for the name attribute.
	 * @param value
	 *            the value to use for the value attribute.
	 */
	public Attribute(final String name,
					 final String value) {
		// Goes through the protected setters, so a subclass override of them also runs here.
		setName(name);
		setValue(value);
	}

	/**
	 * This method returns the name attribute.
	 * 
	 * @return the name attribute
	 */
	@XmlElement(name = "param-name",
				required = true)
	public String getName() {
		return name;
	}

	/**
	 * This method returns the value attribute.
	 * 
	 * @return the value attribute
	 */
	@XmlElement(name = "param-value",
				required = true)
	public String getValue() {
		return value;
	}

	/**
	 * This method sets the name attribute.
	 * 
	 * @param name
	 *            the value to set the name attribute to
	 */
	protected void setName(final String name) {
		this.name = name;
	}

	/**
	 * This method sets the value attribute.
	 * 
	 * @param value
	 *            the value to set the value attribute to
	 */
	protected void setValue(final String value) {
		this.value = value;
	}

}
