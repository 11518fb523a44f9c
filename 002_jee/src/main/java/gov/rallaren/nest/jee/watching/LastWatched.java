package gov.rallaren.nest.jee.watching;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

/**
 * This class represents the last-watched date-time for a users of the service.
 *
 */
@Entity
@NamedQueries(@NamedQuery(name = "getLastWatched", //
		query = "SELECT m FROM LastWatched m "//
				+ "WHERE m.role = :role" //
))

public class LastWatched {

	/**
	 * The date-time that the user of the service last accessed the service.
	 */

	private Date lastDateTime;

	/**
	 * The items seen at the last date-time.
	 */
	private Set<SeenItem> lastItems;

	/**
	 * The role that the user of the service who last accessed the service.
	 */
	private String role;

	/**
	 * The primary key for this instance.
	 */
	private int lastWatchedKey;

	/**
	 * Create an instance.
	 */
	protected LastWatched() {
	}

	/**
	 * Create an instance.
	 *
	 * @param role
	 *            The role of the user who last accessed the service.
	 * @param dateTime
	 *            The date-time that the user of the service last accessed the
	 *            service.
	 */
	LastWatched(final String role,
				final Date dateTime) {
		// Only this constructor creates an empty item set. The no-arg one leaves it null until the
		// provider fills it.
		setRole(role);
		setLastDateTime(dateTime);
		setLastItems(new HashSet<SeenItem>());
	}

	/**
	 * Returns the primary key of this instance.
	 *
	 * @return The primary key of this instance.
	 */
	@Id
	@GeneratedValue
	protected int getLastWatchedKey() {
		return lastWatchedKey;
	}

	/**
	 * Returns the date-time that the user of the service last accessed the service.
	 * 
	 * @return The date-time that the user of the service last accessed the service.
	 */
	@Column(nullable = false)
	public Date getLastDateTime() {
		// This value must be set before flush, or the insert fails the not-null column.
		return lastDateTime;
	}

	/**
	 * Returns the items seen at the last access date-time.
	 * 
	 * @return The items seen at the last access date-time.
	 */
	@OneToMany(mappedBy = "lastWatched", cascade = CascadeType.ALL)
	protected Set<SeenItem> getLastItems() {
		// Each SeenItem holds the foreign key, per mappedBy, so it must have lastWatched set to
		// this instance. Cascade ALL persists and removes the items along with it. SeenItem
		// equality uses item text alone, so the set keeps one entry per text.
		return lastItems;
	}

	/**
	 * Returns the role that the user of the service who last accessed the service.
	 *
	 * @return The role that the user of the service who last accessed the service.
	 */
	@Column(nullable = false, updatable = false)
	public String getRole() {
		// Because updatable is false, a role changed after insert is never written back. The
		// getLastWatched query matches on role, but no unique constraint is declared.
		return role;
	}

	/**
	 * Set the primary key of this instance.
	 *
	 * @param key
	 *            The primary key of this instance.
	 */
	protected void setLastWatchedKey(final int key) {
		this.lastWatchedKey = key;
	}

	/**
	 * Set the date-time the the user of the service last accessed the service.
	 * 
	 * @param lastDateTime
	 *            The date-time the the user of the service last accessed the
	 *            service.
	 */
	protected void setLastDateTime(final Date lastDateTime) {
		this.lastDateTime = lastDateTime;
	}

	/**
	 * Set the items seen at the last access date-time.
	 * 
	 * @param lastItems
	 *            The items seen at the last access date-time.
	 */
	protected void setLastItems(final Set<SeenItem> lastItems) {
		this.lastItems = lastItems;
	}

	/**
	 * Set the role that the user of the service who last accessed the service.
	 *
	 * @param role
	 *            The role that the user of the service who last accessed the
	 *            service.
	 */
	protected void setRole(final String role) {
		this.role = role;
	}

}
