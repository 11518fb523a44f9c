package gov.rallaren.nest.jee.monitor;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * This class represents a point-of-interest attribute, i.e. a name-value pair
 * associated with a point-of-interest instance.
 *
 */
@Entity
public class PoIAttribute {

	/**
	 * The primary key of this attribute.
	 */
	private int poiAttributeKey;

	/**
	 * The name associated with this attribute.
	 */
	private PoIAttributeName name;

	/**
	 * The point-of-interest which this attribute is associated with.
	 */
	private PoI pointOfInterest;

	/**
	 * The value associated with this attribute.
	 */
	private String value;

	/**
	 * Create an instance.
	 */
	protected PoIAttribute() {
	}

	/**
	 * Create an instance.
	 *
	 * @param pointOfInterest
	 *            The point-of-interest which this attribute is associated with.
	 * @param name
	 *            The name associated with the attribute.
	 * @param value
	 *            The value associated with the attribute.
	 */
	PoIAttribute(final PoI pointOfInterest,
				 final PoIAttributeName name,
				 final String value) {
		// This sets the owning side of the link but does not add the attribute to the point's
		// attributes collection. That collection stays unchanged until the caller updates it or
		// the point is reloaded.
		setName(name);
		setPointOfInterest(pointOfInterest);
		setValue(value);
	}

	/**
	 * Returns the primary key of this attribute.
	 *
	 * @return The primary key of this attribute.
	 */
	@Id
	@GeneratedValue
	protected int getPoIAttributeKey() {
		return poiAttributeKey;
	}

	/**
	 * Returns the point-of-interest associated with this attribute.
	 *
	 * @return The point-of-interest associated with this attribute.
	 */
	@ManyToOne
	protected PoI getPointOfInterest() {
		// The property name pointOfInterest is what PoI's mappedBy refers to. Renaming this getter
		// breaks that mapping.
		return pointOfInterest;
	}

	/**
	 * Returns the name associated with the attribute.
	 *
	 * @return The name associated with the attribute.
	 */
	@ManyToOne
	protected PoIAttributeName getName() {
		// Names are shared rows with no cascade from here, so the name must already be persistent
		// when this attribute is flushed.
		return name;
	}

	/**
	 * Returns the value associated with the attribute.
	 *
	 * @return The value associated with the attribute.
	 */
	protected String getValue() {
		return value;
	}

	/**
	 * Set the name associated with the attribute.
	 *
	 * @param attributeName
	 *            The name associated with this attribute.
	 */
	protected void setName(final PoIAttributeName attributeName) {
		this.name = attributeName;
	}

	/**
	 * Set the primary key of this attribute.
	 *
	 * @param key
	 *            The primary key of this attribute.
	 */
	protected void setPoIAttributeKey(final int key) {
		this.poiAttributeKey = key;
	}

	/**
	 * Set the point-of-interest which this attribute is associated with.
	 *
	 * @param pointOfInterest
	 *            The pointOfInterest which this attribute is associated with.
	 */
	protected void setPointOfInterest(final PoI pointOfInterest) {
		this.pointOfInterest = pointOfInterest;
	}

	/**
	 * Set the value associated with this attribute.
	 *
	 * @param value
	 *            The value associated with this attribute.
	 */
	protected void setValue(final String value) {
		this.value = value;
	}

}
