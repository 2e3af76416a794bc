package com.welvera.osgi.fw.activitylogger;

import java.util.Collection;

/**
 * The activity log: keeps the activity items by tag.
 */
public interface ActivityLoggerAdmin {

	/**
	 * @return the tags items are kept under, in a new collection the caller may change
	 */
	Collection<String> getTags();

	/**
	 * Deletes every item kept under these tags.
	 */
	void delete(Collection<String> tags);
}
