/*
 * Builds the event topic strings for the domovea export by joining a private base topic, or its
 * report subtopic, with a private state suffix; only the joined topics are public.
 */
package com.welvera.knxng.rest.easyexport.events;

public final class EventDispatcherConstants {

	/**
	 * Private and empty so the class cannot be instantiated; it only holds constants.
	 */
	private EventDispatcherConstants() {
	}

	/**
	 * Each suffix carries its leading slash, so the joins below need no separator.
	 */
	private static final String CHANGED = "/CHANGED";
	private static final String IDLE = "/IDLE";
	private static final String STARTED = "/STARTED";
	private static final String FINISHED = "/FINISHED";
	private static final String FAILED = "/FAILED";
	private static final String RESETED = "/RESETED";
	private static final String EXPORTREQUIRED = "/EXPORTREQUIRED";

	private static final String REST_SERVER_DOMOVEA_EXPORT_TOPIC = "com/welvera/server/easy/export/domovea";
	private static final String REST_SERVER_DOMOVEA_EXPORT_REPORT_TOPIC = REST_SERVER_DOMOVEA_EXPORT_TOPIC + "/report";	

	/**
	 * Each public topic is the export prefix plus a state suffix. For example, STARTED becomes
	 * "com/welvera/server/easy/export/domovea/STARTED".
	 */
	public static final String REST_TOPIC_EXPORT_STARTED = REST_SERVER_DOMOVEA_EXPORT_TOPIC + STARTED;
	public static final String REST_TOPIC_EXPORT_FINISHED = REST_SERVER_DOMOVEA_EXPORT_TOPIC + FINISHED;
	public static final String REST_TOPIC_EXPORT_IDLE = REST_SERVER_DOMOVEA_EXPORT_TOPIC + IDLE;
	public static final String REST_TOPIC_EXPORT_FAILED = REST_SERVER_DOMOVEA_EXPORT_TOPIC + FAILED;
	public static final String REST_TOPIC_EXPORT_RESETED = REST_SERVER_DOMOVEA_EXPORT_TOPIC + RESETED;
	public static final String REST_TOPIC_EXPORT_REQUIRED = REST_SERVER_DOMOVEA_EXPORT_TOPIC + EXPORTREQUIRED;
	public static final String REST_TOPIC_EXPORTREPORT_CHANGED = REST_SERVER_DOMOVEA_EXPORT_REPORT_TOPIC + CHANGED;
}
