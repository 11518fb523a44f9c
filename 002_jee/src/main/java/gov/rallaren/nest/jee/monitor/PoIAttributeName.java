package gov.rallaren.nest.jee.monitor;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * This class represents a point-of-interest attribute name.
 *
 */
@Entity
@NamedQuery(name = "getPoIAttributeName", //
		query = "SELECT n FROM PoIAttributeName n "//
				+ "WHERE n.value = :name" //
)
public class PoIAttributeName {

	/**
	 * The primary key of this attribute name.
	 */
	private int poiAttributeNameKey;

	/**
	 * The value of this attribute name.
	 */
	private String value;

	/**
	 * Create an instance.
	 */
	protected PoIAttributeName() {
	}

	/**
	 * Create an instance.
	 *
	 * @param value
	 *            The value associated with this attribute name.
	 */
	PoIAttributeName(final String value) {
		// The getPoIAttributeName query matches on this value. The mapping sets no unique
		// constraint on it, so one row per name depends on callers.
		setValue(value);
	}

	/**
	 * Returns the primary key of this attribute name.
	 *
	 * @return The primary key of this attribute name.
	 */
	@Id
	@GeneratedValue
	protected int getPoIAttributeNameKey() {
		return poiAttributeNameKey;
	}

	/**
	 * Returns the value of this attribute name.
	 *
	 * @return The value of this attribute name.
	 */
	protected String getValue() {
		return value;
	}

	/**
	 * Set the primary key of this attribute name.
	 *
	 * @param key
	 *            The primary key of this attribute name.
	 */
	protected void setPoIAttributeNameKey(final int key) {
		this.poiAttributeNameKey = key;
	}

	/**
	 * Set the value of this attribute name.
	 *
	 * @param value
	 *            The value of this attribute name.
	 */
	protected void setValue(final String value) {
		this.value = value;
	}

}
