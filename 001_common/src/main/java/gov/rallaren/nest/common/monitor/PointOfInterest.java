package gov.rallaren.nest.common.monitor;

import java.util.Collection;
import java.util.Date;

/**
 * This class holds one stored point of interest, as it is given back by a
 * <code>SimpleInstrumentationManager</code>.
 */
public class PointOfInterest {

	private final Date when;

	private final String type;

	private final Level level;

	private final Integer status;

	private final String uuid;

	private final Collection<Attribute> attributes;

	/**
	 * Creates a point of interest with everything that was stored for it.
	 */
	public PointOfInterest(final Date when,
						   final String type,
						   final Level level,
						   final Integer status,
						   final String uuid,
						   final Collection<Attribute> attributes) {
		this.when = when;
		this.type = type;
		this.level = level;
		this.status = status;
		this.uuid = uuid;
		this.attributes = attributes;
	}

	public Date getWhen() {
		return when;
	}

	public String getType() {
		return type;
	}

	public Level getLevel() {
		return level;
	}

	public Integer getStatus() {
		return status;
	}

	public String getUuid() {
		return uuid;
	}

	public Collection<Attribute> getAttributes() {
		return attributes;
	}
}
