package gov.rallaren.nest.common.configure;

/**
 * This interface provides the method used to suspend the processing of an
 * entity. The user of this interface should check for suspension before
 * performing any new activity.
 */
public interface Suspendable {

	/**
	 * This method returns if this instance is suspended.
	 * @return if this instance is suspended
	 */
	boolean isSuspended();

	/**
	 * This method suspends or un-suspends an instance.
	 * @param suspend if this instance should be suspended or not
	 */
	void setSuspended(boolean suspend);

}
