package gov.rallaren.nest.common.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This class provides a basic implementation of the
 * <code>NotificationManager</code> interface.
 * 
 *
 */
abstract public class NotificationManagerImpl implements NotificationManager {

	/**
	 * This class is used to store information on a notification to be sent.
	 * 
	 *
	 */
	protected class Notification {
		/**
		 * the list of topics to associated with the <code>Notification</code>
		 */
		public final Collection<Marker> markers;

		/**
		 * the message to be sent with the <code>Notification</code>.
		 */
		public final String message;

		/**
		 * the time stamp when this <code>Notification</code> was created
		 */
		public final Date whenCreated;

		/**
		 * The only constructor for this class.
		 * 
		 * @param markers
		 *            the list of markers to associated with the
		 *            <code>Notification</code>.
		 * @param message
		 *            the message to be sent with the <code>Notification</code>.
		 */
		public Notification(Collection<Marker> markers,
							final String message) {
			this.message = message;
			this.markers = markers;
			whenCreated = new Date();
		}

	}

	/**
	 * Per-Notify bookkeeping. offset counts every notification ever added, up to where this Notify
	 * has been served. whenToFollowup ends its current window and is null when it has none.
	 */
	private class NotifyState {

		/**
		 * Topics that already caused a send in this window; later messages on them wait for the
		 * follow-up.
		 */
		List<Marker> continuing = new ArrayList<Marker>();

		/**
		 * Topics from the window just ended; a new message on one joins the next batch instead of
		 * going out at once.
		 */
		List<Marker> dormant = new ArrayList<Marker>();

		int offset;

		Date whenToFollowup;
	}

	static final private Logger LOG = LoggerFactory.getLogger(NotificationManagerImpl.class);

	/**
	 * Window used when a Notify gives none: 600000 ms is ten minutes.
	 */
	static final private Long DEFAULT_WINDOW = 600000L;

	/**
	 * Shared by every call with nothing to issue, so issueNotifications must not modify its
	 * argument.
	 */
	final static private Map<Notify, List<Notification>> EMPTY_MAP = new HashMap<Notify, List<Notification>>();

	/**
	 * Splits on commas, trims and upper-cases, so "error, Warn" gives ERROR and WARN. Duplicates
	 * are kept, and null topics throws.
	 */
	static Collection<Marker> getMarkers(final String topics) {
		String[] tokenizedTopics = topics.split(",");
		Collection<Marker> result = new ArrayList<Marker>();
		for (String topic : tokenizedTopics) {
			result.add(MarkerFactory.getMarker(topic.trim().toUpperCase()));
		}
		return result;
	}

	/**
	 * A daemon thread, so a pending follow-up does not keep the JVM from exiting.
	 */
	final private Timer followupTimer = new Timer(true);

	/**
	 * The lock on this list also guards every NotifyState and timerTask. Entries are appended,
	 * and dropped from the front by truncate once every Notify is past them, so list index =
	 * offset - truncated.
	 */
	final private List<Notification> notifications = new ArrayList<Notification>();

	/**
	 * Notify defines no equals, so getNotifies must keep returning the same instances or their
	 * state is lost.
	 */
	final private Map<Notify, NotifyState> states = new HashMap<Notify, NotifyState>();

	private TimerTask timerTask;

	private int truncated;

	@Override
	public void add(final String topics,
					final String message) {
		Collection<Marker> markers = getMarkers(topics);
		Map<Notify, List<Notification>> notificationsToIssue;
		// issueNotifications runs after the lock is released, so sending never holds it.
		synchronized (notifications) {
			notifications.add(new Notification(markers,
											   message));

			Map<Marker, Collection<Notify>> matrix = getMatrix();
			Collection<Notify> toIssue = new ArrayList<Notify>();
			// A topic new to this window sends to the Notify at once. A continuing topic waits for
			// the follow-up, and a dormant one moves back to continuing and also waits.
			for (Marker topic : markers) {
				Collection<Notify> collection = matrix.get(topic);
				if (null != collection) {
					for (Notify notify : collection) {
						NotifyState state = getState(notify);
						if (state.dormant.remove(topic)) {
							state.continuing.add(topic);
						} else if (!(state.continuing.contains(topic))) {
							// Each Notify is issued once, even when several of its topics match.
							if (!(toIssue.contains(notify))) {
								toIssue.add(notify);
							}
							state.continuing.add(topic);
						}
					}
				}
			}
			notificationsToIssue = getNotificationsToIssue(toIssue);
			truncate();
		}
		issueNotifications(notificationsToIssue);
	}

	/**
	 * This method returns the name to use in messages for log entries.
	 * 
	 * @return the name to use in messages for log entries
	 */
	abstract protected String getName();

	/**
	 * Collects unseen notifications sharing a marker with this Notify and moves offset past all of
	 * them, skipped ones included. It then restarts the window at dateTime. E.g. offset 3 and size
	 * 5 scans indexes 3 and 4 and leaves offset 5.
	 */
	private List<Notification> getUnissuedNotifications(final Notify notify,
														final Date dateTime) {
		NotifyState state = getState(notify);
		List<Notification> result = new ArrayList<Notification>();
		Collection<Marker> markers = notify.getTopicsOfInterest();
		int finished = notifications.size();
		// With nothing new, the window is left as it was.
		if (finished == (state.offset - truncated)) {
			return result;
		}
		int index = state.offset - truncated;
		for (; finished != index; index++) {
			Notification notification = notifications.get(index);
			if (isInterested(markers,
							 notification.markers)) {
				result.add(notification);
			}
		}
		state.offset = finished + truncated;
		Long window = notify.getWindow();
		long windowToUse;
		if (null == window) {
			windowToUse = DEFAULT_WINDOW;
		} else {
			windowToUse = window;
		}
		// With no window set, a send at time t gives a follow-up at t + 600000.
		state.whenToFollowup = new Date(dateTime.getTime() + windowToUse);
		return result;
	}

	private Map<Notify, List<Notification>> getNotificationsToIssue(final Collection<Notify> notifies) {
		if (notifies.isEmpty()) {
			return EMPTY_MAP;
		}
		Date dateTime = new Date();
		Map<Notify, List<Notification>> result = new HashMap<Notify, List<Notification>>();
		for (Notify notify : notifies) {
			List<Notification> notifications = getUnissuedNotifications(notify,
																		dateTime);
			if (!(notifications.isEmpty())) {
				result.put(notify,
						   notifications);
			}
		}
		// Re-armed only after every state is updated, so it aims at the earliest follow-up.
		resetFollowupTimer();
		return result;
	}

	/**
	 * This method is used to scan for new follow-up notifications.
	 * 
	 * @return the set of <code>Notify</code>'s to be tested
	 */
	abstract protected Collection<Notify> getNotifies();

	/**
	 * Rebuilt from getNotifies on every add, so changes to that set take effect on the next
	 * message.
	 */
	private Map<Marker, Collection<Notify>> getMatrix() {
		Map<Marker, Collection<Notify>> result = new HashMap<Marker, Collection<Notify>>();
		for (Notify notify : getNotifies()) {
			for (Marker topic : notify.getTopicsOfInterest()) {
				Collection<Notify> value = result.get(topic);
				Collection<Notify> collectionToUse;
				if (null == value) {
					collectionToUse = new ArrayList<Notify>();
					result.put(topic,
							   collectionToUse);
				} else {
					collectionToUse = value;
				}
				if (!(collectionToUse.contains(notify))) {
					collectionToUse.add(notify);
				}
			}
		}
		return result;
	}

	private NotifyState getState(final Notify notify) {
		NotifyState state = states.get(notify);
		NotifyState stateToUse;
		if (null == state) {
			stateToUse = new NotifyState();
			// A new Notify starts at the first notification still kept.
			stateToUse.offset = truncated;
			states.put(notify,
					   stateToUse);
		} else {
			stateToUse = state;
		}
		return stateToUse;
	}

	/**
	 * True on the first shared marker; false when either side is empty.
	 */
	private boolean isInterested(final Collection<Marker> topicsOfInterest,
								 final Collection<Marker> topicsToCheck) {
		for (Marker topicToCheck : topicsToCheck) {
			if (topicsOfInterest.contains(topicToCheck)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is use to process the collection of notifications to be sent
	 * out.
	 * 
	 * @param notificationsToIssue
	 *            the collection of notifications to be sent out.
	 */
	abstract protected void issueNotifications(Map<Notify, List<Notification>> notificationsToIssue);

	private void resetFollowupTimer() {
		Collection<Notify> notifies = getNotifies();
		Date nextExecution = null;
		for (Notify notify : notifies) {
			NotifyState state = getState(notify);
			if (null == nextExecution) {
				nextExecution = state.whenToFollowup;
			} else if (null != state.whenToFollowup && nextExecution.after(state.whenToFollowup)) {
				nextExecution = state.whenToFollowup;
			}
		}
		if (null == nextExecution) {
			return;
		}
		if (null != timerTask) {
			timerTask.cancel();
		}
		// A new TimerTask is needed each time, since one cannot be scheduled twice.
		timerTask = new TimerTask() {

			@Override
			public void run() {
				Collection<Notify> notifies = getNotifies();
				Collection<Notify> toIssue = new ArrayList<Notify>();
				// Uses the planned time, not now, so a late run still matches windows that ended
				// on time.
				long scheduled = scheduledExecutionTime();
				Map<Notify, List<Notification>> notificationsToIssue;
				synchronized (notifications) {
					for (Notify notify : notifies) {
						NotifyState state = getState(notify);
						if (null != state.whenToFollowup) {
							// Continuing topics turn dormant and anything new goes out; if none
							// were continuing, the Notify goes quiet. With continuing topics but
							// nothing new, the past time is kept, so the timer fires again at once
							// and that run clears it.
							if (scheduled >= state.whenToFollowup.getTime()) {
								state.dormant = state.continuing;
								state.continuing = new ArrayList<Marker>();
								if (state.dormant.isEmpty()) {
									state.whenToFollowup = null;
								}
								toIssue.add(notify);
							}
						}
					}
					notificationsToIssue = getNotificationsToIssue(toIssue);
				}
				issueNotifications(notificationsToIssue);
			}
		};
		Date now = new Date();
		// A follow-up already due runs at once.
		if (now.after(nextExecution)) {
			followupTimer.schedule(timerTask,
								   0L);
		} else {
			LOG.debug("Scheduling Notification timer for " + nextExecution);
			followupTimer.schedule(timerTask,
								   nextExecution);
		}
	}

	/**
	 * Drops the notifications that every Notify is past. A Notify with no follow-up pending has
	 * nothing left to send, since its next message goes out at once, so it is moved to the end.
	 */
	private void truncate() {
		int passed = notifications.size();
		for (NotifyState state : states.values()) {
			if (null == state.whenToFollowup) {
				state.offset = notifications.size() + truncated;
			}
			passed = Math.min(passed, state.offset - truncated);
		}
		notifications.subList(0, passed).clear();
		truncated += passed;
	}

	@Override
	public boolean sendNotifications() {
		Map<Notify, List<Notification>> notificationsToIssue;
		synchronized (notifications) {
			// Flushes every Notify and restarts the window of each that has something new; false
			// when nothing was pending.
			notificationsToIssue = getNotificationsToIssue(getNotifies());
		}
		if (notificationsToIssue.isEmpty()) {
			return false;
		}
		issueNotifications(notificationsToIssue);
		return true;
	}
}
