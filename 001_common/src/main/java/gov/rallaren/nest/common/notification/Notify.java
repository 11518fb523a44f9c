/*
 * Holds one notification target, meaning a destination string, its comma-separated topics and an
 * optional follow-up window, with JAXB annotations mapping the fields to XML. setTopics parses the
 * topics into uppercase Markers, and the notification manager matches those Markers against each
 * notification's topics.
 */
package gov.rallaren.nest.common.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Notify {

	private String destination;

	private List<Marker> topicList = new ArrayList<Marker>();

	private String topics;

	private Long window;

	protected Notify() {
	}

	Notify(final String topics,
		   final String destination) {
		this(topics,
			 destination,
			 null);
	}

	Notify(final String topics,
		   final String destination,
		   final Long window) {
		setDestination(destination);
		setTopics(topics);
		setWindow(window);
	}

	@XmlValue
	public String getDestination() {
		return destination;
	}

	@XmlTransient
	public Collection<Marker> getTopicsOfInterest() {
		// A read-only view, so later setTopics calls show through it.
		return Collections.unmodifiableCollection(topicList);
	}

	@XmlAttribute
	public Long getWindow() {
		return window;
	}

	@XmlAttribute
	public String getTopics() {
		return topics;
	}

	protected void setDestination(final String destination) {
		this.destination = destination;
	}

	protected void setTopics(final String topics) {
		this.topics = topics;
		// Clearing first makes a repeat call replace the topics rather than add to them.
		topicList.clear();
		String[] tokenizedTopics = topics.split(",");
		for (String topic : tokenizedTopics) {
			// Topics must be non-null; for example " disk,Disk , net" yields DISK and NET, with
			// the duplicate dropped.
			Marker marker = MarkerFactory.getMarker(topic.trim().toUpperCase());
			if (!(topicList.contains(marker))) {
				topicList.add(marker);
			}
		}
	}

	protected void setWindow(final Long window) {
		this.window = window;
	}

}
