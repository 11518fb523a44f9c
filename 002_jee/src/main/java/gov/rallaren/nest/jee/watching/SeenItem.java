package gov.rallaren.nest.jee.watching;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents an item seen at the last-watched date-time.
 *
 */
@Entity
@NamedQueries(@NamedQuery(name = "itemsForLastWatched", //
		query = "SELECT i FROM SeenItem i "//
				+ "WHERE lastWatched = :lastWatched" //
))
public class SeenItem {

	/**
	 * The item seen at the last-watched date-time.
	 */
	private String item;

	/**
	 * The last-watched date-time that this item was observed at.
	 */
	private LastWatched lastWatched;

	/**
	 * The primary key for this instance.
	 */
	private int seenItemKey;

	/**
	 * Create an instance.
	 */
	protected SeenItem() {
	}

	/**
	 * Create an instance.
	 *
	 * @param last
	 *            The the last-watched date-time that this item was observed at.
	 * @param item
	 *            The item seen at the last-watched date-time.
	 */
	protected SeenItem(final LastWatched last,
					   final String item) {
		// This constructor does not add the item to last's set. The caller must do both for the
		// relationship to hold in memory.
		setLastWatched(last);
		setItem(item);
	}

	/**
	 * Create an instance holding only the item.
	 *
	 * @param item
	 *            The item seen at the last-watched date-time.
	 */
	protected SeenItem(final String item) {
		// This leaves lastWatched null, which optional = false forbids at flush. Since equality
		// uses item alone, such an instance still equals a stored one with the same item.
		setItem(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		// Equality ignores the key and lastWatched. Two rows with the same text under different
		// LastWatched instances are equal.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SeenItem other = (SeenItem) obj;
		if (getItem() == null) {
			if (other.getItem() != null) {
				return false;
			}
		} else if (!getItem().equals(other.getItem())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the item seen at the last-watched date-time.
	 *
	 * @return The item seen at the last-watched date-time.
	 */
	@XmlElement
	@Column(length = 256, nullable = false)
	protected String getItem() {
		// The text must be non-null and at most 256 characters in the column.
		return item;
	}

	/**
	 * Returns the last-watched date-time that this item was observed at.
	 *
	 * @return The the last-watched date-time that this item was observed at.
	 */
	@ManyToOne(optional = false)
	protected LastWatched getLastWatched() {
		return lastWatched;
	}

	/**
	 * Returns the primary key of this instance.
	 *
	 * @return The primary key of this instance.
	 */
	@Id
	@GeneratedValue
	protected int getSeenItemKey() {
		return seenItemKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This agrees with equals by hashing item only. For example, a null item gives 31 * 1 + 0
		// = 31. Changing item while the instance sits in a HashSet strands it in the wrong bucket.
		result = prime * result + ((getItem() == null) ? 0 : getItem().hashCode());
		return result;
	}

	/**
	 * Set the item seen at the last-watched date-time.
	 *
	 * @param item
	 *            The item seen at the last-watched date-time.
	 */
	protected void setItem(final String item) {
		this.item = item;
	}

	/**
	 * Set the last-watched date-time that this item was observed at.
	 *
	 * @param last
	 *            The the last-watched date-time that this item was observed at.
	 */
	protected void setLastWatched(final LastWatched last) {
		this.lastWatched = last;
	}

	/**
	 * Set the primary key of this instance.
	 *
	 * @param key
	 *            The primary key of this instance.
	 */
	protected void setSeenItemKey(final int key) {
		this.seenItemKey = key;
	}

}
