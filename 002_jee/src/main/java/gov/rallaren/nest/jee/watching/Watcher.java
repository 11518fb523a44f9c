package gov.rallaren.nest.jee.watching;

import gov.rallaren.nest.common.watching.Digest;
import gov.rallaren.nest.common.watching.DigestChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

/**
 * This class reports, for a role, the items that have changed since it last
 * watched them.
 *
 */
public abstract class Watcher {

	/**
	 * Returns the {@link EntityManager} in which the last-watched items are
	 * kept.
	 * 
	 * @return The {@link EntityManager} in which the last-watched items are
	 *         kept.
	 */
	public abstract EntityManager getEntityManager();

	/**
	 * Returns the changes between the items the role saw when it last watched
	 * and those it sees now, and keeps the current items and time as the
	 * role's last-watched ones.
	 * 
	 * @param role
	 *            The role that is watching.
	 * @param items
	 *            The items the role sees now.
	 * 
	 * @return The {@link Digest} of items issued and revoked since the role
	 *         last watched. On the first watch, every item is issued.
	 */
	public Digest watch(final String role,
						final Collection<String> items) {
		final EntityManager entityManager = getEntityManager();
		final Date now = new Date();
		final List<LastWatched> found = entityManager.createNamedQuery("getLastWatched",
																	   LastWatched.class)
													 .setParameter("role",
																   role)
													 .getResultList();
		final Set<String> current = new LinkedHashSet<>(items);
		final List<DigestChange> issued = new ArrayList<>();
		final List<DigestChange> revoked = new ArrayList<>();
		final LastWatched lastWatched;
		final Date begin;
		if (found.isEmpty()) {
			begin = null;
			lastWatched = new LastWatched(role,
										  now);
			entityManager.persist(lastWatched);
		} else {
			lastWatched = found.get(0);
			begin = lastWatched.getLastDateTime();
			lastWatched.setLastDateTime(now);
			final List<SeenItem> seen = entityManager.createNamedQuery("itemsForLastWatched",
																	   SeenItem.class)
													 .setParameter("lastWatched",
																   lastWatched)
													 .getResultList();
			for (final SeenItem seenItem : seen) {
				// What is still seen is kept, and so not issued again.
				if (!current.remove(seenItem.getItem())) {
					revoked.add(new DigestChange(seenItem.getItem(),
												 now));
					entityManager.remove(seenItem);
				}
			}
		}
		for (final String item : current) {
			issued.add(new DigestChange(item,
										now));
			entityManager.persist(new SeenItem(lastWatched,
											   item));
		}
		return new Digest("Changes seen by " + role,
						  begin,
						  now,
						  issued,
						  revoked);
	}

	/**
	 * Sends a {@link Digest} by mail, its subject as the subject and its XML as
	 * the body, to each of the recipients.
	 * 
	 * @param digest
	 *            The {@link Digest} to send.
	 * @param session
	 *            The mail {@link Session} to send it through.
	 * @param recipients
	 *            The addresses to send it to.
	 * 
	 * @throws WatchingException
	 *             when a message can not be made or sent.
	 */
	public static void send(final Digest digest,
							final Session session,
							final List<String> recipients) throws WatchingException {
		try {
			final String body = digest.toString();
			for (final String recipient : recipients) {
				final MimeMessage message = new MimeMessage(session);
				message.setFrom();
				message.setRecipient(Message.RecipientType.TO,
									 new InternetAddress(recipient));
				message.setSubject(digest.getSubject());
				message.setText(body);
				Transport.send(message);
			}
		} catch (final MessagingException e) {
			throw new WatchingException(e);
		}
	}

}
