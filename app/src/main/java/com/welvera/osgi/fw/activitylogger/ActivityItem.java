package com.welvera.osgi.fw.activitylogger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of the activity log: which software logged it, under which tag (the installation it
 * belongs to, or "server"), when, its key (what happened) and its arguments.
 */
public class ActivityItem {

	private final String software;

	private final String tag;

	private final long time;

	private final String key;

	private final Map<String, String> arguments;

	/**
	 * @param software
	 *            the software that logs the item
	 * @param tag
	 *            the tag the item is kept under
	 * @param time
	 *            when it happened, in milliseconds since the epoch
	 * @param key
	 *            what happened
	 * @param arguments
	 *            the arguments of the item, in their order
	 */
	public ActivityItem(String software, String tag, long time, String key, Map<String, String> arguments) {
		this.software = software;
		this.tag = tag;
		this.time = time;
		this.key = key;
		this.arguments = arguments == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(arguments);
	}

	/**
	 * An item of a log header: a label and its arguments, with no software, tag or time.
	 */
	public ActivityItem(String key, Map<String, String> arguments) {
		this(null, null, 0L, key, arguments);
	}

	public String getSoftware() {
		return software;
	}

	public String getTag() {
		return tag;
	}

	public long getTime() {
		return time;
	}

	public String getKey() {
		return key;
	}

	public Map<String, String> getArguments() {
		return Collections.unmodifiableMap(arguments);
	}

	@Override
	public String toString() {
		return "ActivityItem [tag=" + tag + ", time=" + time + ", key=" + key + ", arguments=" + arguments + "]";
	}
}
