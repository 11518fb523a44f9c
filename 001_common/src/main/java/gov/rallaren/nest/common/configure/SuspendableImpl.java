package gov.rallaren.nest.common.configure;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides an implementation of the ability to suspend operations.
 * The user of this class should check to see if it is suspended before
 * performing any new activity.
 */
public class SuspendableImpl implements Suspendable {

	/**
	 * This field is true if this instance should be suspended.
	 */
	private final AtomicBoolean suspended;

	/**
	 * Create an instance with the specified suspension state.
	 *
	 * @param suspend if this instance should be suspended or not
	 */
	public SuspendableImpl(boolean suspend) {
		// An AtomicBoolean lets a change made through setSuspended on one thread be seen by
		// isSuspended on another without extra locking.
		suspended = new AtomicBoolean(suspend);
	}

	/**
	 * This method returns if this instance is suspended.
	 * @return if this instance is suspended
	 */
	@Override
	public boolean isSuspended() {
		return suspended.get();
	}

	/**
	 * This method suspends or un-suspends an instance.
	 * @param suspend if this instance should be suspended or not
	 */
	@Override
	public void setSuspended(final boolean suspend) {
		suspended.set(suspend);
	}

}
