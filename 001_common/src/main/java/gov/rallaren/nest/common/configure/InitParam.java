package gov.rallaren.nest.common.configure;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents a single name-value pair that can be read from an
 * XML file.
 *
 */
public class InitParam {

	/**
	 * Both fields stay null until set by the public constructor or the protected setters. The XML
	 * element names param-name and param-value are bound on the getters, and both are marked
	 * required.
	 */
	private String name;
	private String value;

	/**
	 * Create an uninitialized instance.
	 */
	protected InitParam() {
	}

	/**
	 * Create an instance that is initialized to the specified name and value. 
	 * @param name the name to be used.
	 * @param value The value to be used.
	 */
	public InitParam(String name,
					 String value) {
		setName(name);
		setValue(value);
	}

	/**
	 * Return the name.
	 * @return the name
	 */
	@XmlElement(name = "param-name", required = true)
	public String getName() {
		return name;
	}

	/**
	 * Return the value.
	 * @return the value
	 */
	@XmlElement(name = "param-value", required = true)
	public String getValue() {
		return value;
	}

	/**
	 * Set the name.
	 * @param name the name to be used
	 */
	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the value.
	 * @param value the value to be used
	 */
	protected void setValue(String value) {
		this.value = value;
	}

}
