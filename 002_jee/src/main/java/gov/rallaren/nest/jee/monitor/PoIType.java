package gov.rallaren.nest.jee.monitor;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * This class represents a point-of-interest type.
 *
 */
@Entity
@NamedQuery(name = "getPoIType", //
		query = "SELECT t FROM PoIType t "//
				+ "WHERE t.value = :type" //
)
public class PoIType {

	/**
	 * The primary key of this type.
	 */
	private int poiTypeKey;

	/**
	 * The value of this type.
	 */
	private String value;

	/**
	 * Create an instance.
	 */
	protected PoIType() {
	}

	/**
	 * Create an instance.
	 *
	 * @param value
	 *            The value associated with this type.
	 */
	PoIType(final String value) {
		// The getPoIType query matches on this value. No unique constraint is declared, so keeping
		// one row per type is up to callers.
		setValue(value);
	}

	/**
	 * Returns the primary key of this type.
	 *
	 * @return The primary key of this type.
	 */
	@Id
	@GeneratedValue
	protected int getPoITypeKey() {
		return poiTypeKey;
	}

	/**
	 * Return the value of this type.
	 *
	 * @return The value of this type.
	 */
	protected String getValue() {
		return value;
	}

	/**
	 * Set the primary key of this type.
	 *
	 * @param key
	 *            The primary key of this type.
	 */
	protected void setPoITypeKey(final int key) {
		this.poiTypeKey = key;
	}

	/**
	 * Set the value of this type.
	 *
	 * @param value
	 *            The value of this type.
	 */
	protected void setValue(final String value) {
		this.value = value;
	}

}
