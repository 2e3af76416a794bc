package com.welvera.osgi.fw.utils.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link BlockingEventHandler} registered with the event admin for a set of topics. An event of
 * these topics is kept when {@link #isEventWaited(Event)} accepts it, by default when its
 * properties hold the waited property values. The wait ends when
 * {@link #getNbExpectedEvents(boolean)} events were kept: one of any topic with the "or" topics
 * strategy, one of each topic otherwise.
 */
public abstract class AbstractBlockingEventHandler implements BlockingEventHandler, EventHandler {

	/** Default time-out of {@link #waitForBarrier()}, in seconds. */
	public static final int DEFAULT_TIMEOUT_SECONDS = 300;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The property values an event must carry to be waited for. */
	protected final Map<String, Object> properties;

	/** The topics listened to. */
	protected final Collection<String> topics;

	private final boolean topicsOrStrategy;

	private final boolean propertiesOrStrategy;

	private final List<Event> events = new ArrayList<Event>();

	private final Set<String> receivedTopics = new HashSet<String>();

	private ServiceRegistration registration;

	/**
	 * Registers the handler at once.
	 *
	 * @param propertyMap
	 *            the property values a waited event must carry; null or empty for any event
	 * @param topics
	 *            the topics listened to
	 * @param topicsOrStrategy
	 *            true when one event of any topic is enough, false when one of each is waited
	 * @param propertiesOrStrategy
	 *            true when one matching property value is enough, false when all must match
	 */
	protected AbstractBlockingEventHandler(BundleContext bc, Map<String, Object> propertyMap, Collection<String> topics,
			boolean topicsOrStrategy, boolean propertiesOrStrategy) {
		this.properties = propertyMap == null ? new HashMap<String, Object>() : new HashMap<String, Object>(propertyMap);
		this.topics = new ArrayList<String>(topics);
		this.topicsOrStrategy = topicsOrStrategy;
		this.propertiesOrStrategy = propertiesOrStrategy;
		register(bc);
	}

	private void register(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EventConstants.EVENT_TOPIC, topics.toArray(new String[topics.size()]));
		registration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Override
	public void handleEvent(Event event) {
		if (!isEventWaited(event)) {
			return;
		}
		synchronized (this) {
			if (!topicsOrStrategy && receivedTopics.contains(event.getTopic())) {
				// one event of each topic is waited: a second one of a topic is not counted
				return;
			}
			receivedTopics.add(event.getTopic());
			events.add(event);
			notifyAll();
		}
	}

	/**
	 * @return the number of kept events that ends the wait
	 */
	protected int getNbExpectedEvents(boolean topicsOrStrategy) {
		return topicsOrStrategy ? 1 : topics.size();
	}

	/**
	 * @return true when the event carries the waited property values
	 */
	protected boolean isEventWaited(Event event) {
		if (properties.isEmpty()) {
			return true;
		}
		int matching = 0;
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			Object value = event.getProperty(property.getKey());
			if (value == null ? property.getValue() == null : value.equals(property.getValue())) {
				matching++;
			}
		}
		return propertiesOrStrategy ? matching > 0 : matching == properties.size();
	}

	@Override
	public void waitForBarrier() throws EventNotReceivedException {
		waitForBarrier(DEFAULT_TIMEOUT_SECONDS);
	}

	@Override
	public void waitForBarrier(int timeoutInSeconds) throws EventNotReceivedException {
		long deadline = System.currentTimeMillis() + timeoutInSeconds * 1000L;
		try {
			synchronized (this) {
				int expected = getNbExpectedEvents(topicsOrStrategy);
				while (events.size() < expected) {
					long remaining = deadline - System.currentTimeMillis();
					if (remaining <= 0) {
						throw new EventNotReceivedException("received " + events.size() + " of " + expected
								+ " events of topics " + topics + " in " + timeoutInSeconds + " s");
					}
					wait(remaining);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EventNotReceivedException("interrupted while waiting for events of topics " + topics, e);
		} finally {
			unregister();
		}
	}

	private synchronized void unregister() {
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				logger.debug("blocking event handler already unregistered", e);
			}
			registration = null;
		}
	}

	@Override
	public synchronized List<Event> getEvents() {
		return Collections.unmodifiableList(new ArrayList<Event>(events));
	}
}
