package com.welvera.knxng.network.rest.core.events;

/**
 * Constants class that define constant values related to the
 * {@link NetworkEventHandler}
 *
 */
public final class EventDispatcherConstants {

	/**
	 * Utility class private constructor
	 */
	private EventDispatcherConstants() { 
		// Utility class
	}

	// Topics
	final static String ADDED = "/ADDED";
	/**
	 * These suffixes end the published REST topics and, appended to
	 * NetworkEventHandler.KNXNG_NETWORK_EVENT_PREFIX, also form the incoming topics that
	 * EventDispatcherImpl maps.
	 */
	final static String UPDATED = "/UPDATED";
	final static String CONNECTED = "/CONNECTED";
	final static String DISCONNECTED = "/DISCONNECTED";
	final static String REMOVED = "/REMOVED";

	/**
	 * These four have no REST topic of their own; EventDispatcherImpl maps them onto CONNECTED or
	 * DISCONNECTED.
	 */
	final static String ENABLED = "/ENABLED";
	final static String DISABLED = "/DISABLED";
	final static String LINKED = "/LINKED";
	final static String UNLINKED = "/UNLINKED";

	private static final String REST_SERVER_TOPIC = "com/welvera/server";
	
	/**
	 * Yields "com/welvera/server/networkinterface", so for example the ADDED topic is
	 * "com/welvera/server/networkinterface/ADDED".
	 */
	private static final String REST_NETWORKINTERFACE_TOPIC = REST_SERVER_TOPIC + "/networkinterface";

	/** Topic sent when a new physical network interface is added */
	public static final String REST_NETWORKINTERFACE_TOPIC_ADDED = REST_NETWORKINTERFACE_TOPIC + ADDED;

	/** Topic sent when a network interface is updated */
	public static final String REST_NETWORKINTERFACE_TOPIC_UPDATED = REST_NETWORKINTERFACE_TOPIC + UPDATED;

	/** Topic sent when a network interface is connected */
	public static final String REST_NETWORKINTERFACE_TOPIC_CONNECTED = REST_NETWORKINTERFACE_TOPIC + CONNECTED;

	/** Topic sent when a network interface is disconnected */
	public static final String REST_NETWORKINTERFACE_TOPIC_DISCONNECTED = REST_NETWORKINTERFACE_TOPIC + DISCONNECTED;

	/** Topic sent when a physical network interface is removed */
	public static final String REST_NETWORKINTERFACE_TOPIC_REMOVED = REST_NETWORKINTERFACE_TOPIC + REMOVED;

}
