/*
 * Collects the shared String keys for request and response properties, OSGi event topics and
 * configurable property labels, plus the retry delay value. Topics are built by joining private
 * prefixes, so editing a prefix moves every topic built on it.
 */
package com.welvera.knxng.services.requestresponse.constants;

public class MessageConstants {

	/**
	 * A bare topic string that does not use the slash-separated prefixes below.
	 */
	public static final String CONSUMER_FINISHED_TOPIC = "CONSUMER_FINISHED_TOPIC";
	public static final String CONSUMER = "CONSUMER";

	public static final String MESSAGE_CONFIGURABLE_TYPE = "Messages";
	public static final String REQUEST = "request";
	public static final String RESPONSE = "response";

	/**
	 * These keys name request properties; map lookups on them are case sensitive, so "priority"
	 * and "Priority" differ.
	 */
	public static final String REQUEST_PRIORITY = "priority";
	public static final String REQUEST_RETRY = "retry";
	public static final String REQUEST_GROUP = "group";
	public static final String REQUEST_ERROR_MODE = "errorMode";
	public static final String REQUEST_PRIORITY_GROUP = "priorityGroup";

	/**
	 * The message keys are shared by requests and responses, and MESSAGE_ID is the plain key "id".
	 */
	public static final String MESSAGE_ID = "id";
	public static final String MESSAGE_CREATION_DATE = "creationDate";
	public static final String MESSAGE_PROPERTIES = "properties";
	public static final String MESSAGE_CACHED_ID = "cachedid";
	public static final String MESSAGE_TYPE = "type";
	public static final String MESSAGE_STATE = "state";
	public static final String MESSAGE_TYPE_MESSAGE = "typeMessage";
	public static final String MESSAGE_PERSIST = "persist";
	public static final String REQUEST_INNER_REQUESTS = "innerRequests";

	/**
	 * The response keys, where the two ERROR_ values are upper-case strings unlike the camel-case
	 * keys around them.
	 */
	public static final String RESPONSE_REQUEST_ID = "requestId";
	public static final String RESPONSE_ERROR_SOURCE = "errorSource";
	public static final String RESPONSE_ERROR_MEDIA = "ERROR_MEDIA";
	public static final String RESPONSE_ERROR_PRODUCT = "ERROR_PRODUCT";
	public static final String RESPONSE_INNER_RESPONSES = "innerResponses";
	public static final String RESPONSE_PROPERTIES = "responseProperties";

	public static final String SKIP_ITEM_CREATION = "skipItemCreation";

	/**
	 * The underscore-style keys differ from the camel-case ones above, so each must be copied
	 * exactly as written.
	 */
	public static final String REQUEST_GROUP_CONTAINS_CHANNEL = "group_contains_channel";
	public static final String REQUEST_GROUP_CONTAINS_PRODUCT_ONLY = "group_contains_product_only";
	public static final String REQUEST_GROUP_CONTAINS_PRODUCT_AND_LINKED = "group_contains_product_and_linked";
	public static final String REQUEST_TYPE = "request_type";
	public static final String REQUEST_CANCELED_DUE_TO_ERROR = "request_cancel_on_error";
	public static final String STATE_IS_NOT = "stateIsNot";

	/**
	 * This is only the property key; its default value is RETRY_REQUEST_DELAY_VALUE further down.
	 */
	public static final String RETRY_REQUEST_DELAY = "retry_request_delay";
	private MessageConstants() {
		// Cannot be instantiated.
	}

	/**
	 * The l suffix makes 5000 a long literal, which is boxed into the Long.
	 */
	public final static Long RETRY_REQUEST_DELAY_VALUE = 5000l;
	public final static String SUPPORTED_REQUESTS = "supportedRequests";
	public final static String EVENT_PARAM_REQUEST_ERROR_MODE = "requestErrorMode";

	/**
	 * The trailing slash lets each appended name form its own path segment.
	 */
	private static final String REQUEST_EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/requestEvent/";
	private static final String REQUEST_TOPIC_PREFIX = REQUEST_EVENT_TOPIC_PREFIX
			+ "Request/";

	/**
	 * Example: this resolves to "com/welvera/knxng/services/requestEvent/Request/CREATED".
	 */
	public static final String REQUEST_CREATED_TOPIC = REQUEST_TOPIC_PREFIX
			+ "CREATED";
	/**
	 * Follows the CREATED pattern, giving the topic
	 * com/welvera/knxng/services/requestEvent/Request/FINISHED.
	 */
	public static final String REQUEST_FINISHED_TOPIC = REQUEST_TOPIC_PREFIX
			+ "FINISHED";
	public static final String REQUEST_ERROR_TOPIC = REQUEST_TOPIC_PREFIX
			+ "ERROR";
	public static final String REQUEST_ERROR_HANDLE_TOPIC = REQUEST_TOPIC_PREFIX
			+ "ERROR_HANDLE";
	public static final String REQUEST_STARTED_TOPIC = REQUEST_TOPIC_PREFIX
			+ "STARTED";
	public static final String REQUEST_DELETED_TOPIC = REQUEST_TOPIC_PREFIX
			+ "DELETED";

	/**
	 * END is a separate topic from FINISHED, so listeners for one do not receive the other.
	 */
	public static final String REQUEST_END_TOPIC = REQUEST_TOPIC_PREFIX + "END";

	/**
	 * Flush topics share the requestEvent root but sit under Flush/. Example: FLUSH_FINISHED_TOPIC
	 * is com/welvera/knxng/services/requestEvent/Flush/FINISHED.
	 */
	private static final String FLUSH_TOPIC_PREFIX = REQUEST_EVENT_TOPIC_PREFIX
			+ "Flush/";

	public static final String FLUSH_FINISHED_TOPIC = FLUSH_TOPIC_PREFIX
			+ "FINISHED";

	/**
	 * This prefix uses requestResponse rather than requestEvent and has no trailing slash, so the
	 * pause and resume topics add their own leading slash.
	 */
	private static final String RUNNING_STATE_TOPIC_PREFIX = "com/welvera/knxng/services/requestResponse/runningState";

	public static final String RUNNING_STATE_PAUSE_TOPIC = RUNNING_STATE_TOPIC_PREFIX
			+ "/pause";

	public static final String RUNNING_STATE_RESUMING_TOPIC = RUNNING_STATE_TOPIC_PREFIX
			+ "/resume";

	/**
	 * Each configurable property has a label, a description and a name, and the name reuses the
	 * label, so changing the label also changes the key.
	 */
	public static final String PROPERTY_LABEL_MAX_QUEUE = "maxQueue";
	public static final String PROPERTY_DESC_MAX_QUEUE = "Number of elements in queue";
	public static final String PROPERTY_NAME_MAX_QUEUE = PROPERTY_LABEL_MAX_QUEUE;

	public static final String PROPERTY_LABEL_MODE = "ProcessMode";
	public static final String PROPERTY_DESC_MODE = "Mode of processing";
	public static final String PROPERTY_NAME_MODE = PROPERTY_LABEL_MODE;
	/**
	 * Modes come in pairs: an upper-case NAME constant and a capitalised VALUE constant.
	 */
	public static final String PROPERTY_MODE_DIRECT_NAME = "DIRECT";
	public static final String PROPERTY_MODE_DIRECT_VALUE = "Direct";
	public static final String PROPERTY_MODE_BATCH_NAME = "BATCH";
	public static final String PROPERTY_MODE_BATCH_VALUE = "Batch";
	public static final String PROPERTY_MODE_CYCLIC_NAME = "CYCLIC";
	public static final String PROPERTY_MODE_CYCLIC_VALUE = "Cyclic";

	public static final String PROPERTY_LABEL_CYCLIC_TIMER = "CyclicTimer";
	public static final String PROPERTY_DESC_CYCLIC_TIMER = "Time between flush in millis";
	public static final String PROPERTY_NAME_CYCLIC_TIMER = PROPERTY_LABEL_CYCLIC_TIMER;

	public static final String REQUEST_OVERRIDEMODE = "overridemode";
	public static final String REQUEST_SKIP_CONFIGURATION_MODE = "skipConfigurationMode";
	/**
	 * Starts with a capital letter, unlike the other request keys, and must be matched exactly.
	 */
	public static final String REQUEST_IGNORE_MODE = "IgnoreMode";

	public static final String MONITORED = "monitored";
}
