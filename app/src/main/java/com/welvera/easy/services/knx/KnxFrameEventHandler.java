/*
 * Collects frame events while registered as an OSGi EventHandler. startListening clears the
 * previous collection and registers this handler for one frame topic with a fixed LDAP filter.
 * doHandleEvent adds each delivered event, and stopListening unregisters. getEvents exposes the
 * live set, so callers see what has arrived so far.
 */
package com.welvera.easy.services.knx;

import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * An {@link EventHandler} that collects the KNX frame events matching a fixed filter while it is listening.
 */
public class KnxFrameEventHandler extends AbstractAsyncEventHandler {

	private BundleContext bc;
	private ServiceRegistration servRegistration;
	/**
	 * A thread-safe set, so events that are equal are stored once.
	 */
	private final Set<Event> events = new CopyOnWriteArraySet<Event>();

	public KnxFrameEventHandler(BundleContext bc) {
		this.bc = bc;
	}

	@Override
	public void doHandleEvent(Event event) {
		events.add(event);
	}

	public Set<Event> getEvents() {
		// Returns the live set itself, not a copy. Its content keeps changing while listening, and
		// the next startListening empties it.
		return events;
	}

	private ServiceRegistration registerEventHandler() {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();

		String[] topics = new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		dict.put(EventConstants.EVENT_TOPIC, topics);

		// Events are delivered only when all three frame properties match this LDAP filter.
		String eventFilter = "(&(target=65279)(!(source=5376))(apci=128))";
		dict.put(EventConstants.EVENT_FILTER, eventFilter);

		return bc.registerService(EventHandler.class.getName(), this, dict);
	}

	public void startListening() {
		// Clearing first makes each listening session start empty; events from an earlier session
		// are dropped here.
		events.clear(); // clear before start
		servRegistration = registerEventHandler();
	}

	public void stopListening() {
		// Does nothing if listening never started. The collected events stay available after
		// unregistering.
		if (servRegistration != null) {
			servRegistration.unregister();
		}
	}
}
