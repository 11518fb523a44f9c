package gov.rallaren.nest.common.monitor;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Stores points of interest with their time and looks them up again.
 */
public interface SimpleInstrumentationManager {

	/**
	 * The filters mirror pointOfInterest, with the UUID as text, plus a time range and a cap on
	 * the number of results.
	 */
	public Collection<PointOfInterest> getPointsOfInterest(Date start,
														   Date end,
														   int maxHits,
														   String type,
														   Level state,
														   Integer status,
														   String uuid,
														   Map<String, String> attributes);

	/**
	 * This method saves the information on the current point of interest.
	 * 
	 * @param when
	 *            the time of the point of interest
	 * @param type
	 *            the type of the point of interest
	 * @param state
	 *            the level of the point of interest
	 * @param status
	 *            the status, if any, of the point of interest
	 * @param uuid
	 *            the UUID, if any, associated with the point of interest
	 * @param attributes
	 *            the attributes, if any, of the point of interest
	 */
	public void pointOfInterest(Date when,
								String type,
								Level state,
								Integer status,
								String uuid,
								Map<String, String> attributes);

}
