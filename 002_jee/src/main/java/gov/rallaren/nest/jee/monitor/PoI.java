package gov.rallaren.nest.jee.monitor;

import gov.rallaren.nest.common.monitor.Level;

import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This class represents a point-of-interest.
 *
 */
@Entity
@NamedQueries({ //
	// Both queries skip rows with no whenOccurred and return oldest first. The range is half-open:
	// since is inclusive, before exclusive. Adjacent windows such as [a, b) and [b, c) therefore
	// never return a point stamped exactly b twice.
	@NamedQuery(//
			name = "pointsSince", //
			query = "SELECT p FROM PoI p "//
					+ "WHERE p.whenOccurred IS NOT NULL "//
					+ "AND p.whenOccurred >= :since "//
					+ "ORDER BY p.whenOccurred ASC" //
	), //
	@NamedQuery(//
			name = "pointsBetween", //
			query = "SELECT p FROM PoI p "//
					+ "WHERE p.whenOccurred IS NOT NULL "//
					+ "AND p.whenOccurred >= :since "//
					+ "AND p.whenOccurred < :before "//
					+ "ORDER BY p.whenOccurred ASC" //
	) //
})
public class PoI {

	/**
	 * The set of attributes, i.e. name-value pairs, associated with this
	 * point-of-interest.
	 */
	private Collection<PoIAttribute> attributes;

	/**
	 * The unique global ID, or GUID, associated with this point-of-interest.
	 */
	private PoIGuid guid;

	/**
	 * The severity level associated with this point-of-interest.
	 */
	private Level level;

	/**
	 * The primary key of this point-of-interest.
	 */
	private int pointOfInterestKey;

	/**
	 * The status associated with this point-of-interest.
	 */
	private Integer status;

	/**
	 * The type associated with this point-of-interest.
	 */
	private PoIType type;

	/**
	 * The date-time associated with this point-of-interest.
	 */
	private Date whenOccurred;

	/**
	 * Create an instance.
	 */
	protected PoI() {
	}

	/**
	 * Create an instance.
	 *
	 * @param dateTime
	 *            The date-time when the point-of-interest occurred.
	 * @param type
	 *            The type of the point-of-interest.
	 * @param level
	 *            The level associated with the point-of-interest.
	 * @param status
	 *            The status associated with the point-of-interest.
	 * @param guid
	 *            The GUID associated with the point-of-interest.
	 */
	PoI(final Date dateTime,
		final PoIType type,
		final Level level,
		final Integer status,
		final PoIGuid guid) {
		// Attributes are left null here, not empty. The mapping declares no cascade from PoI to
		// its GUID or type, so both must already be persistent when this point is flushed.
		setGuid(guid);
		setLevel(level);
		setStatus(status);
		setType(type);
		setWhenOccurred(dateTime);
	}

	/**
	 * Returns the attributes associated with this instance.
	 *
	 * @return The attributes associated with this instance.
	 */
	@OneToMany(mappedBy = "pointOfInterest", //
			cascade = CascadeType.ALL) //
	protected Collection<PoIAttribute> getAttributes() {
		// The foreign key lives on PoIAttribute.pointOfInterest, per mappedBy. Adding to this
		// collection alone stores no link. Cascade ALL makes persisting or removing a PoI do the
		// same to its attributes.
		return attributes;
	}

	/**
	 * Returns this point-of-interest's GUID.
	 *
	 * @return The GUID of this point-of-interest.
	 */
	@ManyToOne
	protected PoIGuid getGuid() {
		return guid;
	}

	/**
	 * Returns the level of this point-of-interest.
	 *
	 * @return The level of this point-of-interest.
	 */
	@Enumerated
	protected Level getLevel() {
		// With no EnumType given, the level is stored as its ordinal. Reordering or inserting
		// Level constants changes the meaning of rows already stored.
		return level;
	}

	/**
	 * Returns this instance's primary key.
	 *
	 * @return This instance's primary key.
	 */
	@Id
	@GeneratedValue
	protected int getPointOfInterestKey() {
		// The @Id sits on a getter, so the provider reads and writes every property through these
		// getters and setters. The key stays 0 until the provider assigns one on persist.
		return pointOfInterestKey;
	}

	/**
	 * Returns the status of this point-of-interest.
	 *
	 * @return The status of this point-of-interest.
	 */
	protected Integer getStatus() {
		return status;
	}

	/**
	 * Returns the type of this point-of-interest.
	 *
	 * @return The type of this point-of-interest.
	 */
	@ManyToOne
	protected PoIType getType() {
		return type;
	}

	/**
	 * Returns the date-time associated with this point-of-interest.
	 *
	 * @return The date-time associated with this point-of-interest.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date getWhenOccurred() {
		// TIMESTAMP keeps the time of day, which the pointsSince and pointsBetween comparisons
		// rely on.
		return whenOccurred;
	}

	/**
	 * Set the attributes associated with this instance.
	 *
	 * @param attributes
	 *            The attributes associated with this instance.
	 */
	protected void setAttributes(final Collection<PoIAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Set the GUID of this point-of-interest.
	 *
	 * @param guid
	 *            The GUID of this point-of-interest.
	 */
	protected void setGuid(final PoIGuid guid) {
		this.guid = guid;
	}

	/**
	 * Set the level associated with this point-of-interest.
	 *
	 * @param level
	 *            The level associated with this point-of-interest.
	 */
	protected void setLevel(final Level level) {
		this.level = level;
	}

	/**
	 * Set this instance's primary key.
	 *
	 * @param key
	 *            This instance's primary key.
	 */
	protected void setPointOfInterestKey(final int key) {
		this.pointOfInterestKey = key;
	}

	/**
	 * Set the status associated with this point-of-interest.
	 *
	 * @param status
	 *            The status associated with this point-of-interest.
	 */
	protected void setStatus(final Integer status) {
		this.status = status;
	}

	/**
	 * Set the type associated with this point-of-interest.
	 *
	 * @param type
	 *            The type associated with this point-of-interest.
	 */
	protected void setType(final PoIType type) {
		this.type = type;
	}

	/**
	 * Set the date-time associated with this point-of-interest.
	 *
	 * @param dateTime
	 *            The date-time associated with this point-of-interest.
	 */
	protected void setWhenOccurred(final Date dateTime) {
		this.whenOccurred = dateTime;
	}

}
