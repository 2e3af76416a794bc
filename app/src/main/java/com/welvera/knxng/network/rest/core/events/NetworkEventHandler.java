package com.welvera.knxng.network.rest.core.events;

import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The NetworkEventHandler class is an event handler that dispatch the internal
 * events related to the KNXng gateway network into the KNXng events formatting.
 * 
 */
@Component(immediate = true)
@Service
public class NetworkEventHandler extends AbstractEventHandlerProxy {

	/** Internal event admin used to dispatch the translated event. */
	@Reference
	private EventAdmin eventAdmin;

	/** Registration of this object as event handler. */
	private ServiceRegistration registration;

	/** Dispatched topics prefix */
	public static final String KNXNG_NETWORK_EVENT_PREFIX = "com/welvera/knxng/services/networkmanager/NetworkEvent";

	/** ZalnoRen event topics prefix */
	private static final String ZALNOREN_NETWORK_EVENT_MANAGER = "NetworkAdapter/*";


	/**
	 * Instantiates a new event handler.
	 */
	public NetworkEventHandler() {
		super();
	}

	/**
	 * Instantiates a new event handler.
	 * 
	 * @param eventAdmin
	 *            Event admin
	 */
	public NetworkEventHandler(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Component activation.
	 * 
	 * @param ctxt
	 *            the component's context
	 */
	@Activate
	public void activate(ComponentContext ctxt) {
		BundleContext bundleContext = ctxt.getBundleContext();

		// The handler is registered here, not declared, so that the topic filter can be attached
		// to the registration.
		registerEventHandler(bundleContext);
	}

	/**
	 * Component deactivation.
	 * 
	 * @param ctxt
	 *            the component's context
	 */
	@Deactivate
	public void deactivate(ComponentContext ctxt) {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * Register the current object as OSGi event handler.
	 * 
	 * @param bc
	 *            Bundle context
	 */
	private void registerEventHandler(BundleContext bc) {
		Dictionary<String, String> dict = new Hashtable<String, String>();
		// The trailing "*" is an EventAdmin topic wildcard, so every topic under "NetworkAdapter/"
		// is delivered here.
		dict.put(EventConstants.EVENT_TOPIC, ZALNOREN_NETWORK_EVENT_MANAGER);

		// The returned registration is kept, so the handler is unregistered when the component
		// is deactivated.
		registration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	/**
	 * Process the incoming events and create the corresponding target.
	 * 
	 * @param event
	 *            the event
	 */
	public void doHandleEvent(Event event) {
		Event knxngNetworkEvent = getKnxngNetworkEvent(event.getTopic());

		// The translated event carries no properties from the original; only the topic suffix is
		// passed on.
		this.eventAdmin.postEvent(knxngNetworkEvent);
	}

	/**
	 * Transform a zalnoren event into a KNXng specific event
	 * 
	 * @param topic
	 *            the topic of the zalnoren event
	 * @return the KNXng converted event
	 */
	private Event getKnxngNetworkEvent(String topic) {
		Map<String, String> properties = new HashMap<String, String>();

		// For example, "NetworkAdapter/added" becomes
		// "com/welvera/knxng/services/networkmanager/NetworkEvent/ADDED", which EventDispatcherImpl
		// then maps to a REST topic.
		return new Event(KNXNG_NETWORK_EVENT_PREFIX + "/" + truncateTopic(topic), properties);

	}

	/**
	 * Isolate the particular NetworkEvent
	 * 
	 * @param topic
	 *            the topic
	 * @return the network specific event
	 */
	private String truncateTopic(String topic) {
		// Keeps everything after the first slash, upper-cased: "NetworkAdapter/linked" gives
		// "LINKED" and "NetworkAdapter/a/b" gives "A/B". Without a slash, indexOf returns -1 and
		// the whole topic is kept.
		return topic.substring(topic.indexOf('/') + 1).toUpperCase();
	}

	/**
	 * Event admin binder.
	 * 
	 * @param eventAdmin
	 *            event admin
	 */
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Event admin unbinder.
	 * 
	 * @param admin
	 *            event admin
	 */
	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

}
