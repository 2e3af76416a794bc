package com.welvera.osgi.fw.activitylogger;

import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Turns the events of its topics into activity items. The activity logger listens to the topics
 * of every registered provider and keeps the items they give.
 */
public interface ActivityItemProvider {

	/**
	 * @return the item for the event, or null when the provider gives none for it
	 */
	ActivityItem convert(Event event);

	/**
	 * @return the topics listened to
	 */
	Collection<String> getTopics();

	/**
	 * @return topics listened to only for the events that match an LDAP filter, with that filter
	 */
	Map<String, String> getTopicsWithFilter();

	/**
	 * @return the items to put at the head of a log
	 */
	Collection<ActivityItem> getHeaderItems();
}
