/*
 * Runs an end-to-end demonstration inside an embedded EJB container that deploys one module and an
 * HSQLDB file database under the first argument. The instrumentation bean records one point of
 * interest per item and reads them back. The watcher bean then turns the items into a digest for
 * the role, and a notification manager mails that digest to a GreenMail SMTP server on a free
 * local port. Container and mail server are each closed in a finally block, so both stop even when
 * a step fails.
 */
package gov.rallaren.nest.examples;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gov.rallaren.nest.common.monitor.Level;
import gov.rallaren.nest.common.monitor.PointOfInterest;
import gov.rallaren.nest.common.monitor.SimpleInstrumentationManager;
import gov.rallaren.nest.common.notification.Notify;
import gov.rallaren.nest.common.watching.Digest;
import gov.rallaren.nest.jee.monitor.SimpleInstrumentationManagerImpl;
import gov.rallaren.nest.jee.notification.SimpleNotificationManager;
import gov.rallaren.nest.jee.watching.Watcher;

/**
 * JeeExample dir role item…: starts the embedded container with its database in dir, records a
 * point of interest per item and prints them back, watches the items for the role and prints the
 * digest, and mails that digest as a notification to a local GreenMail server, printing what
 * arrived.
 */
public class JeeExample {

	public static void main(final String[] args) throws Exception {
		if (2 > args.length) {
			System.err.println("usage: JeeExample dir role [item...]");
			System.exit(2);
		}
		final String role = args[1];
		// With only dir and role given this sublist is empty, so no points are recorded and the
		// watcher gets an empty list.
		final List<String> items = Arrays.asList(args).subList(2, args.length);
		final Properties properties = new Properties();
		// Only the part's own module is deployed, from the jar that holds its beans.
		properties.put(EJBContainer.MODULES,
					   new File(SimpleInstrumentationManagerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		// The nestDB entries declare a DataSource through container properties; shutdown=true
		// makes HSQLDB close the file database under dir/nest when its last connection closes.
		properties.put("nestDB", "new://Resource?type=DataSource");
		properties.put("nestDB.JdbcDriver", "org.hsqldb.jdbcDriver");
		properties.put("nestDB.JdbcUrl", "jdbc:hsqldb:file:" + new File(args[0], "nest").getAbsolutePath() + ";shutdown=true");
		final EJBContainer container = EJBContainer.createEJBContainer(properties);
		try {
			final Context context = container.getContext();
			// Beans are found by their portable global names, java:global/module/bean, so the
			// module name nest-jee must match the deployed jar.
			final SimpleInstrumentationManager manager = (SimpleInstrumentationManager) context.lookup("java:global/nest-jee/SimpleInstrumentationManagerImpl");
			// start is taken before recording, so the query returns only points made from now on,
			// at most 100, of the same type string.
			final Date start = new Date();
			for (String item : items) {
				manager.pointOfInterest(new Date(), "JeeExample.seen", Level.INFO, null, null, Collections.singletonMap("item", item));
			}
			for (PointOfInterest point : manager.getPointsOfInterest(start, null, 100, "JeeExample.seen", null, null, null, null)) {
				// Each point recorded above carries exactly one attribute, the item, which is why
				// the first one iterated is printed as item.
				System.out.println("point of interest: " + point.getWhen() + " " + point.getType() + " " + point.getLevel()
								   + " item=" + point.getAttributes().iterator().next().getValue());
			}

			final Watcher watcher = (Watcher) context.lookup("java:global/nest-jee/WatcherImpl");
			final Digest digest = watcher.watch(role, items);
			System.out.println(digest);

			// Port 0 lets the server bind a free port, which is read back for mail.smtp.port.
			final GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			server.start();
			try {
				final Properties mail = new Properties();
				mail.put("mail.smtp.host", "127.0.0.1");
				mail.put("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
				mail.put("mail.from", "nest@localhost");
				final Session session = Session.getInstance(mail);
				final Notify notify = new Notify() {
					{
						setDestination(role + "@localhost");
					}
				};
				final SimpleNotificationManager notifications = new SimpleNotificationManager() {

					@Override
					protected String getName() {
						return "JeeExample";
					}

					@Override
					protected List<Notify> getNotifies() {
						return Collections.singletonList(notify);
					}

					@Override
					protected Session getSession() {
						return session;
					}
				};
				notifications.add(role, digest.toString());
				notifications.sendNotifications();
				// Delivery may finish after sendNotifications returns, so this waits up to 5000 ms
				// for one message; its result is not checked, and on timeout the loop prints
				// whatever arrived, possibly nothing.
				server.waitForIncomingEmail(5000, 1);
				for (MimeMessage message : server.getReceivedMessages()) {
					System.out.println("mail to " + message.getAllRecipients()[0] + ": " + message.getSubject());
					System.out.println(message.getContent());
				}
			} finally {
				server.stop();
			}
		} finally {
			container.close();
		}
	}
}
