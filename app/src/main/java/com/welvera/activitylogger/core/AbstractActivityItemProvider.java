package com.welvera.activitylogger.core;

import com.welvera.osgi.fw.activitylogger.ActivityItem;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parent implementation for EASY {@link ActivityItemProvider}.
 * 
 */
@Component
public abstract class AbstractActivityItemProvider extends AbstractEventHandlerProxy {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String SOFTWARE_NAME = "TXA100";

	// the topic separator
	private static final String TOPIC_SEPARATOR = "/";

	// the key separator
	private static final String KEY_SEPARATOR = ".";

	// the max length of the key to log for an item
	private static final int MAX_KEY_LENGTH = 3;

	
	/**
	 * It converts the given property to an {@link ActivityItem} object.
	 * 
	 * @param event
	 *            the given {@link Event} to log.
	 * 
	 * @return an {@link ActivityItem} object if some property are well known by
	 *         this {@link ActivityItemProvider}. Null if it doens't provide any
	 *         {@link ActivityItem} for the given property.
	 */
	public ActivityItem convert(Event event) {
		// A null event is logged as an error and yields null, the same result as a topic this
		// provider does not handle.
		if (event == null) {
			logger.error("null argument");
			return null;
		}

		ActivityItem activityItem = null;
		if (isMyTopic(event.getTopic())) {

			activityItem = new ActivityItem(SOFTWARE_NAME, getTag(event),
				System.currentTimeMillis(), getKey(event.getTopic()), getArguments(event));

		} else {
			logger.debug("no activity item for topic {}", event.getTopic());
		}

		return activityItem;
	}

	/**
	 * Provide the parameters of the activity item.
	 * 
	 * @param event
	 * @return
	 */
	private Map<String, String> getArguments(Event event) {
		// LinkedHashMap keeps the arguments in the order listed for the topic. A topic with no
		// list, or whose listed properties are all absent, gets an empty map.
		Map<String, String> arguments = new LinkedHashMap<String, String>();

		String[] topicArguments = getTopicArguments().get(event.getTopic());
		if (topicArguments != null) {
			for (String propName : topicArguments) {
				addArgument(arguments, propName, event.getProperty(propName));
			}
		}
		return arguments;
	}

	/**
	 * Add an argument to the activity item in a safe way. If the argument not
	 * null and of correct type (string, long or boolean) then it adds it to the
	 * argument map.
	 * 
	 * @param arguments
	 *            the activity item arguments map.
	 * @param propName
	 *            the argument's name.
	 * @param argValue
	 *            the argument's value.
	 */
	protected void addArgument(Map<String, String> arguments, String propName, Object argValue) {
		// Only String, Long and Boolean values are kept. A null is skipped silently, and any other
		// type, Integer included, is dropped with a debug message. Booleans are stored as the
		// label keys "yes.label" and "no.label", not as "true" or "false".
		if (argValue == null) {
			return;
		} else if (argValue instanceof String) {
			arguments.put(propName, (String) argValue);
		} else if (argValue instanceof Long) {
			arguments.put(propName, String.valueOf(argValue));
		} else if (argValue instanceof Boolean) {
			arguments.put(propName, ((boolean) argValue) ? "yes.label" : "no.label");
		} else {
			logger.debug("argument of unknown type {}", argValue.getClass().getSimpleName());
		}
	}

	/**
	 * @return the arguments to log for each topic.
	 */
	abstract protected Map<String, String[]> getTopicArguments();

	/**
	 * It tests if this proxy handles the passed topic.
	 * 
	 * @param topic
	 *            the topic to test.
	 * 
	 * @return true if this medias handles the passed topic.
	 */
	private boolean isMyTopic(String topic) {
		boolean isMyTopic = false;
		// A topic matches only by exact string, either in getTopics or as a key of
		// getTopicsWithFilter. The filter value itself is not checked here.
		if (getTopics().contains(topic)) {
			isMyTopic = true;
		} else if (getTopicsWithFilter().keySet().contains(topic)) {
			isMyTopic = true;
		}
		return isMyTopic;
	}

	/**
	 * @return the managed topics.
	 */
	abstract public Collection<String> getTopics();

	/**
	 * It provides the tag to use to log the information.
	 * 
	 * @param event
	 *            the given {@link Event} to log.
	 * 
	 * @return the tag to use for the added item.
	 */
	abstract protected String getTag(Event event);

	/**
	 * It provides the key to use to log the information.
	 * 
	 * @param topic
	 *            the given topic to log.
	 * 
	 * @return the {@link ActivityItem} to use to log the resource information.
	 */
	private String getKey(String topic) {
		// The key is the last MAX_KEY_LENGTH topic segments, lowercased and joined by dots. For
		// example, "com/welvera/services/server/STARTED" gives "services.server.started". A topic
		// without "/" is its own key, lowercased.
		String[] splittedTopic = topic.toLowerCase().split(TOPIC_SEPARATOR);
		final int topicsLength = splittedTopic.length;
		StringBuilder keyBuilder = new StringBuilder().append(splittedTopic[topicsLength - 1]);
		{
			int i = 1;

			while (i < topicsLength && i < MAX_KEY_LENGTH) {
				keyBuilder.insert(0, KEY_SEPARATOR);
				// The pre-increment reads the segment just before the one inserted last.
				keyBuilder.insert(0, splittedTopic[topicsLength - ++i]);
			}
		}
		return keyBuilder.toString();
	}

	/**
	 * Provides a map of topic values to wait for. As many events can be sent
	 * for one topic you can filter some thing more.
	 * 
	 * @return the managed topics and their filter value.
	 */
	abstract public Map<String, String> getTopicsWithFilter();

	/**
	 * @return a {@link Collection} of {@link ActivityItem} to add to each log
	 */
	public Collection<ActivityItem> getHeaderItems() {
		// A new list is returned on each call, so overriding methods can copy it and add to it.
		return new ArrayList<ActivityItem>();
	}
}
