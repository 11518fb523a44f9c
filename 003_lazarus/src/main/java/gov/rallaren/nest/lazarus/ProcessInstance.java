package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This interface provides the external behaviors of a
 * <code>ProcessInstance</code>.
 */
public interface ProcessInstance {

	/**
	 * This method causes the existing thread to pause until termination has
	 * been detected or the time out period has expired.
	 * 
	 * @param timeout
	 *            The maximum time to wait.
	 * @throws InterruptedException
	 *             if the waiting thread is interrupted.
	 * @return true if the <code>ProcessInstance</code> has terminated.
	 */
	public boolean awaitTermination(long timeout) throws InterruptedException;

	/**
	 * Returns the label of this <code>ProcessInstance</code>.
	 * 
	 * @return The label of this <code>ProcessInstance</code>.
	 */
	public String getLabel();

	/**
	 * Returns <code>true</code> is this <code>ProcessInstance</code> has been
	 * abridged.
	 * 
	 * @return <code>true</code> is this <code>ProcessInstance</code> has been
	 *         abridged.
	 */
	public boolean isAbridged();

	/**
	 * Returns <code>true</code> is this <code>ProcessInstance</code> has been
	 * completed.
	 * 
	 * @return <code>true</code> is this <code>ProcessInstance</code> has been
	 *         completed.
	 */
	public boolean isComplete();

	/**
	 * Returns <code>true</code> is this <code>ProcessInstance</code> has
	 * terminated. The returned value depends on the state of the
	 * <code>ProcessInstance</code> at the time the method was called. Thus if
	 * the <code>ProcessInstance</code> was terminating at the time the method
	 * was called the returned value may be <code> false</code>.
	 * 
	 * @return Returns <code>true</code> if this <code>ProcessInstance</code> has
	 *         terminated.
	 */
	public boolean isTerminated();

	/**
	 * Returns the values of the <code>ProcessInstance</code>. While this method
	 * is being executed the <code>ProcessInstance</code> can not proceed - it
	 * blocks until this method is complete.
	 * 
	 * @return values of the <code>ProcessInstance</code>.
	 */
	public Map<String, Object> getValues();
}
