package gov.rallaren.nest.examples;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import gov.rallaren.nest.common.notification.NotificationManagerImpl;
import gov.rallaren.nest.common.notification.Notify;
import gov.rallaren.nest.common.watching.Digest;
import gov.rallaren.nest.common.watching.DigestChange;
import gov.rallaren.nest.common.xml.item.NonJAXBObject;

/**
 * CommonExample file item…: writes a digest of the items to the file and reads it back, issues
 * each item as a notification, and prints the first item as NonJAXBObject XML.
 */
public class CommonExample {

	public static void main(final String[] args) throws Exception {
		if (2 > args.length) {
			System.err.println("usage: CommonExample file item...");
			System.exit(2);
		}
		final File file = new File(args[0]);
		final List<DigestChange> issued = new ArrayList<>();
		for (int index = 1; index < args.length; index++) {
			issued.add(new DigestChange(args[index], new Date(System.currentTimeMillis() + index)));
		}
		new Digest("items", issued).toFile(file);
		for (DigestChange change : Digest.fromFile(file).getIssued()) {
			System.out.println("digest read back: " + change.getItem() + " at " + change.getWhenItemChanged());
		}

		final Notify notify = new Notify() {
			{
				setDestination("console");
				setTopics("item");
				setWindow(1000L);
			}
		};
		final NotificationManagerImpl manager = new NotificationManagerImpl() {

			@Override
			protected void issueNotifications(final Map<Notify, List<Notification>> notificationsToIssue) {
				for (Map.Entry<Notify, List<Notification>> entry : notificationsToIssue.entrySet()) {
					for (Notification notification : entry.getValue()) {
						System.out.println("issued to " + entry.getKey().getDestination() + ": " + notification.message);
					}
				}
			}

			@Override
			protected String getName() {
				return "CommonExample";
			}

			@Override
			protected Collection<Notify> getNotifies() {
				return Collections.singletonList(notify);
			}
		};
		for (DigestChange change : issued) {
			manager.add("item", change.getItem());
		}
		manager.sendNotifications();

		final Marshaller marshaller = JAXBContext.newInstance(NonJAXBObject.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(new NonJAXBObject(args[1]), System.out);
		// The manager's follow-up timer is a daemon and does not hold the JVM; this exit only makes
		// the end explicit.
		System.exit(0);
	}
}
