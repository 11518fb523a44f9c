/*
 * Starts one embedded EJB container for the whole class, fed with a module built from the main and
 * test classes and an in-memory HSQLDB data source, and looks its beans up by global JNDI name.
 * The tests store and query points of interest made by a test bean, and compare two watches of the
 * same role. They also send queued notifications by mail to a GreenMail SMTP server started in the
 * test.
 */
package gov.rallaren.nest.jee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.rallaren.nest.common.monitor.Level;
import gov.rallaren.nest.common.monitor.PointOfInterest;
import gov.rallaren.nest.common.monitor.SimpleInstrumentationManager;
import gov.rallaren.nest.common.notification.Notify;
import gov.rallaren.nest.common.watching.Digest;
import gov.rallaren.nest.common.watching.DigestChange;
import gov.rallaren.nest.jee.notification.SimpleNotificationManager;
import gov.rallaren.nest.jee.watching.Watcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import javax.ejb.embeddable.EJBContainer;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The jobs of the part, run in one embedded container with an in-memory
 * database.
 */
public class ContainerTest {

	private static EJBContainer container;

	private static Context context;

	/**
	 * Deploys the part's classes and the test's bean as one module, as an
	 * application that bundles them does, so that the bean's instrumentation
	 * finds the manager under java:module.
	 */
	@BeforeClass
	public static void startContainer() throws IOException {
		// Both class trees are copied into target/module, the test tree last, so a file found in
		// both ends up as the test copy. REPLACE_EXISTING lets a rerun overwrite an earlier copy.
		final Path module = Paths.get("target", "module");
		for (final String classes : new String[] { "target/classes", "target/test-classes" }) {
			final Path from = Paths.get(classes);
			try (Stream<Path> paths = Files.walk(from)) {
				// Iterating the stream's iterator in a for-each, rather than forEach with a
				// lambda, lets Files.copy throw IOException straight out of the method.
				for (final Path path : (Iterable<Path>) paths::iterator) {
					// Files.walk yields the root first, whose relative path is empty, so the first
					// step creates module itself.
					final Path to = module.resolve(from.relativize(path).toString());
					if (Files.isDirectory(path)) {
						Files.createDirectories(to);
					} else {
						Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		final Properties properties = new Properties();
		properties.put(EJBContainer.MODULES, module.toFile());
		// Declares a DataSource resource named nestDB. The mem: URL keeps the database in this JVM
		// only, so it starts empty on each run.
		properties.put("nestDB", "new://Resource?type=DataSource");
		properties.put("nestDB.JdbcDriver", "org.hsqldb.jdbcDriver");
		properties.put("nestDB.JdbcUrl", "jdbc:hsqldb:mem:nest");
		container = EJBContainer.createEJBContainer(properties);
		context = container.getContext();
	}

	@AfterClass
	public static void closeContainer() {
		container.close();
	}

	private static List<String> types(final Collection<PointOfInterest> points) {
		final List<String> result = new ArrayList<>();
		for (final PointOfInterest point : points) {
			result.add(point.getType());
		}
		return result;
	}

	/**
	 * Sorted so that comparisons do not depend on the order of changes in a digest.
	 */
	private static List<String> items(final List<DigestChange> changes) {
		final List<String> result = new ArrayList<>();
		for (final DigestChange change : changes) {
			result.add(change.getItem());
		}
		Collections.sort(result);
		return result;
	}

	@Test
	public void instrumentedBeanPointsAreStoredAndFiltered() throws Exception {
		// start is taken before the job runs, and end is one millisecond past the run. The range
		// start..end is therefore expected to hold all four points, and start..start none.
		final Date start = new Date();
		final UUID uuid = UUID.randomUUID();
		((InstrumentedJob) context.lookup("java:global/nest-jee/InstrumentedJob")).run(uuid);
		final Date end = new Date(System.currentTimeMillis() + 1);
		final SimpleInstrumentationManager manager = (SimpleInstrumentationManager) context.lookup("java:global/nest-jee/SimpleInstrumentationManagerImpl");

		// The job is expected to leave four points in this order; maxHits 2 keeps the first two.
		assertEquals(Arrays.asList("job.start", "job.step", "job.error", "job.end"),
					 types(manager.getPointsOfInterest(start, null, 10, null, null, null, null, null)));
		assertEquals(4, manager.getPointsOfInterest(start, end, 10, null, null, null, null, null).size());
		assertEquals(0, manager.getPointsOfInterest(start, start, 10, null, null, null, null, null).size());
		assertEquals(Arrays.asList("job.start", "job.step"),
					 types(manager.getPointsOfInterest(start, null, 2, null, null, null, null, null)));

		final PointOfInterest error = manager.getPointsOfInterest(start, null, 10, "job.error", null, null, null, null)
											 .iterator()
											 .next();
		// The job.error point is expected with status 3 but level INFO, so filtering on
		// Level.ERROR finds nothing. Only job.step carries the job's uuid.
		assertEquals(Integer.valueOf(3), error.getStatus());
		assertEquals(Level.INFO, error.getLevel());
		assertEquals(1, manager.getPointsOfInterest(start, null, 10, null, null, 3, null, null).size());
		assertEquals(0, manager.getPointsOfInterest(start, null, 10, null, Level.ERROR, null, null, null).size());
		assertEquals(Arrays.asList("job.step"),
					 types(manager.getPointsOfInterest(start, null, 10, null, null, null, uuid.toString(), null)));

		// Only job.start carries input=a, and no point has input=b.
		final PointOfInterest started = manager.getPointsOfInterest(start, null, 10, null, null, null, null,
																	Collections.singletonMap("input", "a"))
											   .iterator()
											   .next();
		assertEquals("job.start", started.getType());
		assertEquals("input", started.getAttributes().iterator().next().getName());
		assertEquals(0, manager.getPointsOfInterest(start, null, 10, null, null, null, null,
													Collections.singletonMap("input", "b")).size());
	}

	@Test
	public void watchingIssuesNewItemsAndRevokesGoneOnes() throws Exception {
		final Watcher watcher = (Watcher) context.lookup("java:global/nest-jee/WatcherImpl");

		// First watch: both items are issued, nothing is revoked, and begin is null since the role
		// had no earlier watch.
		final Digest first = watcher.watch("auditor", Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), items(first.getIssued()));
		assertTrue(first.getRevoked().isEmpty());
		assertNull(first.getBegin());

		// Second watch: b was seen before and stays unreported, c is issued and a is revoked.
		// Begin is the time the first watch ended.
		final Digest second = watcher.watch("auditor", Arrays.asList("b", "c"));
		assertEquals(Arrays.asList("c"), items(second.getIssued()));
		assertEquals(Arrays.asList("a"), items(second.getRevoked()));
		assertEquals(first.getEnd(), second.getBegin());

		// Another role has its own record, so a is issued to it again.
		assertEquals(Arrays.asList("a"), items(watcher.watch("other", Arrays.asList("a")).getIssued()));
	}

	@Test
	public void queuedMessagesAreMailedToEachDestination() throws Exception {
		// The server is set up with port 0, and the session uses the port the server reports after
		// it starts.
		final GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.start();
		try {
			final Properties properties = new Properties();
			properties.put("mail.smtp.host", "127.0.0.1");
			properties.put("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
			final Session session = Session.getInstance(properties);
			// Each Notify is made as an anonymous subclass whose initializer sets only the
			// destination.
			final List<Notify> notifies = Arrays.<Notify> asList(new Notify() {
				{
					setDestination("ops@example.org");
				}
			}, new Notify() {
				{
					setDestination("dev@example.org");
				}
			});
			final SimpleNotificationManager manager = new SimpleNotificationManager() {

				@Override
				protected String getName() {
					return "test";
				}

				@Override
				protected List<Notify> getNotifies() {
					return notifies;
				}

				@Override
				protected Session getSession() {
					return session;
				}
			};

			// With nothing queued, sendNotifications returns false and sends no mail.
			assertFalse(manager.sendNotifications());
			assertEquals(0, server.getReceivedMessages().length);

			// Both messages share topic T, so one mail per destination is expected. Each mail
			// carries both messages as the issued items of one digest in its body.
			manager.add("T", "disk full");
			manager.add("T", "disk freed");
			assertTrue(manager.sendNotifications());
			assertTrue(server.waitForIncomingEmail(5000, 2));
			final MimeMessage[] received = server.getReceivedMessages();
			assertEquals(2, received.length);
			final List<String> recipients = new ArrayList<>();
			for (final MimeMessage message : received) {
				recipients.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
				// The subject is built from getName, and the plain-text body parses back as a
				// Digest.
				assertEquals("Notifications from test", message.getSubject());
				final Digest digest = Digest.fromString((String) message.getContent());
				assertEquals(Arrays.asList("disk freed", "disk full"), items(digest.getIssued()));
			}
			Collections.sort(recipients);
			assertEquals(Arrays.asList("dev@example.org", "ops@example.org"), recipients);
		} finally {
			// The server is stopped in finally so that a failed assertion does not leave its port
			// open.
			server.stop();
		}
	}
}
