package com.welvera.osgi.fw.update;

/**
 * End states of a software update; the name ends the topic
 * "com/welvera/services/update/UpdateEvent/".
 */
public enum UpdateStatus {

	/** The update has been applied. */
	DONE,

	/** The update has failed. */
	FAILED,

	/** The update has been canceled. */
	CANCELED
}
