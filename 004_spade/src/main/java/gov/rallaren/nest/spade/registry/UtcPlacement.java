package gov.rallaren.nest.spade.registry;

import java.util.Date;

/**
 * This defines the operations provided by a filer which has to be placed in a
 * list based on a UTC date-time.
 * 
 */
public interface UtcPlacement {

	/**
	 * Designates when the sorting should be based on.
	 * 
	 * @return the date and time used to sort this object with other objects of
	 *         this class
	 */
	public Date getUtcDateTime();
}
