/*
 * Drives NotificationManagerImpl through an anonymous subclass that records each issued batch in a
 * queue instead of sending it. The subclass offers two Notify entries, for the topics error and
 * warn.
 */
package gov.rallaren.nest.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NotificationManagerImplTest {

	private final Notify errors = new Notify("error", "errors@here", 300L);

	private final Notify warnings = new Notify("warn", "warnings@here", 300L);

	/**
	 * What each issue sent: the destination, then the messages.
	 */
	private final LinkedBlockingQueue<List<String>> issued = new LinkedBlockingQueue<>();

	/**
	 * Each batch is stored as one list: the Notify's destination followed by its messages in
	 * order.
	 */
	private final NotificationManagerImpl manager = new NotificationManagerImpl() {

		@Override
		protected void issueNotifications(final Map<Notify, List<Notification>> notificationsToIssue) {
			for (Map.Entry<Notify, List<Notification>> entry : notificationsToIssue.entrySet()) {
				final List<String> sent = new ArrayList<>();
				sent.add(entry.getKey().getDestination());
				for (Notification notification : entry.getValue()) {
					sent.add(notification.message);
				}
				issued.add(sent);
			}
		}

		@Override
		protected String getName() {
			return "test";
		}

		@Override
		protected Collection<Notify> getNotifies() {
			return Arrays.asList(errors, warnings);
		}
	};

	@Test
	public void firstMessageOfATopicGoesAtOnceAndRepeatsAtTheEndOfTheWindow() throws Exception {
		manager.add("error", "e1");
		// poll without a timeout returns at once, so the first message of a topic must be issued
		// during add itself.
		assertEquals(Arrays.asList("errors@here", "e1"), issued.poll());
		// The test expects the topic list "Warn, other" to reach the warn Notify despite its case
		// and the extra topic.
		manager.add("Warn, other", "w1");
		assertEquals(Arrays.asList("warnings@here", "w1"), issued.poll());
		manager.add("error", "e2");
		manager.add("error", "e3");
		manager.add("unknown", "u1");
		assertTrue(issued.isEmpty());
		// e2 and e3 are held, and u1 matches no Notify. The held two are expected as one batch
		// within five seconds.
		assertEquals(Arrays.asList("errors@here", "e2", "e3"), issued.poll(5, TimeUnit.SECONDS));
		assertTrue(issued.isEmpty());
	}

	@Test
	public void notificationsEveryNotifyIsPastAreNotKept() throws Exception {
		manager.add("unknown", "u1");
		manager.add("error", "e1");
		assertEquals(Arrays.asList("errors@here", "e1"), issued.poll());
		// Reads the private list by reflection to show that neither the unmatched u1 nor the
		// already issued e1 is kept.
		final Field kept = NotificationManagerImpl.class.getDeclaredField("notifications");
		kept.setAccessible(true);
		assertEquals(0, ((List<?>) kept.get(manager)).size());
	}

	@Test
	public void sendNotificationsFlushesWhatIsPending() {
		// With nothing pending it returns false. Then e1 goes out at once and is cleared, e2 is
		// held, and sendNotifications issues e2 now and returns true.
		assertFalse(manager.sendNotifications());
		manager.add("error", "e1");
		issued.clear();
		manager.add("error", "e2");
		assertTrue(manager.sendNotifications());
		assertEquals(Arrays.asList("errors@here", "e2"), issued.poll());
	}
}
