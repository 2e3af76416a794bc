package com.welvera.knxng.services.rest.installation.events;

/**
 * Rest installation event topics.
 */
public final class EventDispatcherConstants {

	private static final String REMOVED = "/REMOVED";
	private static final String UPDATED = "/UPDATED";
	private static final String ADDED = "/ADDED";
	private static final String CLOSING = "/CLOSING";
	private static final String CLOSED = "/CLOSED";
	private static final String ERROR_CLOSING = "/ERROR_CLOSING";
	private static final String OPENING = "/OPENING";
	private static final String OPENED = "/OPENED";
	private static final String ERROR_OPENING = "/ERROR_OPENING";

	private static final String REST_SERVER_INSTALLATION_TOPIC = "com/welvera/server/installation";

	/** Topic is sent when installation is added */
	public static final String REST_TOPIC_INSTALLATION_ADDED = REST_SERVER_INSTALLATION_TOPIC + ADDED;
	
	/** Topic is sent when installation is modified */
	public static final String REST_TOPIC_INSTALLATION_UPDATED = REST_SERVER_INSTALLATION_TOPIC + UPDATED;

	/** Topic is sent when installation is deleted */
	public static final String REST_TOPIC_INSTALLATION_REMOVED = REST_SERVER_INSTALLATION_TOPIC + REMOVED;

	/** Topic is sent when installation is closing */
	public static final String REST_TOPIC_INSTALLATION_CLOSING = REST_SERVER_INSTALLATION_TOPIC + CLOSING;

	/** Topic is sent when installation is closed */
	public static final String REST_TOPIC_INSTALLATION_CLOSED = REST_SERVER_INSTALLATION_TOPIC + CLOSED;

	/** Topic is sent when installation is opening */
	public static final String REST_TOPIC_INSTALLATION_OPENING = REST_SERVER_INSTALLATION_TOPIC + OPENING;

	/** Topic is sent when installation is opened */
	public static final String REST_TOPIC_INSTALLATION_OPENED = REST_SERVER_INSTALLATION_TOPIC + OPENED;

    /** Topic is sent when installation fails to close */
    public static final String REST_TOPIC_INSTALLATION_ERROR_CLOSING = REST_SERVER_INSTALLATION_TOPIC + ERROR_CLOSING;
    
    /** Topic is sent when installation fails to open */
    public static final String REST_TOPIC_INSTALLATION_ERROR_OPENING = REST_SERVER_INSTALLATION_TOPIC + ERROR_OPENING;


	private static final String REST_SERVER_INSTALLER_TOPIC = "com/welvera/server/installer";

	/** Topic is sent when installer is added or modified */
	public static final String REST_TOPIC_INSTALLER_UPDATED = REST_SERVER_INSTALLER_TOPIC + UPDATED;

	/**
	 * private constructor to force utility class.
	 */
	private EventDispatcherConstants() {
	}

}
