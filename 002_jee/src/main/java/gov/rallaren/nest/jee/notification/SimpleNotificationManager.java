package gov.rallaren.nest.jee.notification;

import gov.rallaren.nest.common.notification.NotificationManager;
import gov.rallaren.nest.common.notification.Notify;
import gov.rallaren.nest.common.watching.Digest;
import gov.rallaren.nest.common.watching.DigestChange;
import gov.rallaren.nest.jee.watching.Watcher;
import gov.rallaren.nest.jee.watching.WatchingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Session;

/**
 * This class provides minimal thread safe management of messages.
 *
 */
public  abstract class SimpleNotificationManager implements NotificationManager {

	/**
	 * The messages that have been observed.
	 */
	private static final List<DigestChange> messages = new ArrayList<>();

	/**
	 * Thread safe add the specified message to the list of messages to be reported
	 * by the next call to sendNotifications().
	 *
	 * This method provides thread safe slave to {@link List#add(Object)}
	 *
	 * @param topics
	 *            The topics associated with the message.
	 * @param message
	 *            The message to be added.
	 */
	public void add(final String topics,
					final String message) {
		// The list is static and shared by every instance, so all access must lock on it.
		synchronized (messages) {
			messages.add(new DigestChange(message, //
					new Date()));
		}

	}

	/**
	 * Return the name of the {@link NotificationManager}.
	 *
	 * @return The name of the {@link NotificationManager}.
	 */
	protected abstract String getName();
 
	/**
	 * Returns the notificationAddresses associated with this instance.
	 *
	 * @return The notificationAddresses associated with this instance.
	 */
	protected abstract List<Notify> getNotifies();
 
	/**
	 * Returns the session to be used by this instance.
	 *
	 * @return The session to be used by this instance.
	 */
	protected abstract Session getSession();

	/**
	 * Thread safe send an electronic message to the notification endpoints
	 * associated with this instance. The list of messages is cleared before the
	 * message is sent.
	 *
	 * @return <code>true</code> if the message is successfully sent, otherwise
	 *         <code>false</code>.
	 */
	public boolean sendNotifications() {
		boolean result = false;
		// Checking the session before draining leaves queued messages in place when there is no
		// session.
		final Session session = getSession();
		if (null == session) {
			return result;
		}
		List<DigestChange> content;
		// The copy and clear happen under the lock, so messages added during a send go into the
		// next batch. A failed send puts the drained messages back ahead of them.
		synchronized (messages) {
			if (messages.isEmpty()) {
				// With nothing queued, the result is false and nothing is sent.
				return result;
			}
			content = new ArrayList<DigestChange>(messages);
			messages.clear();
		}
		final Digest digest = new Digest("Notifications from " + getName(), //
										 content);
		final List<Notify> notifies = getNotifies();
		// With no recipients, the drained messages are discarded and the result is still true.
		if (null != notifies && !notifies.isEmpty()) {
			final List<String> recipients = new ArrayList<String>(notifies.size());
			for (final Notify notify : notifies) {
				recipients.add(notify.getDestination());
			}
			try {
				Watcher.send(digest, //
							 session, //
							 recipients);
				result = true;
			} catch (final WatchingException e) {
				e.printStackTrace();
				synchronized (messages) {
					messages.addAll(0, content);
				}
			}
		} else {
			result = true;
		}
		return result;
	}
}
