package gov.rallaren.nest.jee.monitor;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * This class represents a point-of-interest GUID.
 *
 */
@Entity
@NamedQuery(name = "getPoIGuid", //
		query = "SELECT g FROM PoIGuid g "//
				+ "WHERE g.value = :guid" //
)
public class PoIGuid {

	/**
	 * The primary key of this GUID.
	 */
	private int poiGuidKey;

	/**
	 * The value of this GUID.
	 */
	private String value;

	/**
	 * Create an instance.
	 */
	protected PoIGuid() {
	}

	/**
	 * Create an instance.
	 *
	 * @param value
	 *            The value associated with this GUID.
	 */
	PoIGuid(final String value) {
		// The getPoIGuid query matches on this value. No unique constraint is declared, so keeping
		// one row per GUID is up to callers.
		setValue(value);
	}

	/**
	 * Returns the primary key of this GUID.
	 *
	 * @return The primary key of this GUID.
	 */
	@Id
	@GeneratedValue
	protected int getPoIGuidKey() {
		return poiGuidKey;
	}

	/**
	 * Return the value of this GUID.
	 *
	 * @return The value of this GUID.
	 */
	protected String getValue() {
		return value;
	}

	/**
	 * Set the primary key of this GUID.
	 *
	 * @param key
	 *            The primary key of this GUID.
	 */
	protected void setPoIGuidKey(final int key) {
		this.poiGuidKey = key;
	}

	/**
	 * Set the value of this GUID.
	 *
	 * @param value
	 *            The value of this GUID.
	 */
	protected void setValue(final String value) {
		this.value = value;
	}

}
