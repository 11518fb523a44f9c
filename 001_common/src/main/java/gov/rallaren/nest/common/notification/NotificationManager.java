package gov.rallaren.nest.common.notification;

/**
 * This interface defines the methods expected of a <code>Notification</code>
 * scheduler.
 * 
 *
 */
public interface NotificationManager {

	/**
	 * This method adds a new notification to be sent.
	 * 
	 * @param topics
	 *            a set comma separated topics associated with the message
	 * @param message
	 *            the message to be sent.
	 */
	public void add(String topics,
					String message);

	/**
	 * This method forces all pending notifications to be sent out.
	 * 
	 * @return true if at least one notification was sent
	 */
	public boolean sendNotifications();

}
