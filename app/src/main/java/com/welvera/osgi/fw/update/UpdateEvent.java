package com.welvera.osgi.fw.update;

/**
 * Events of a software update; the name ends the topic "com/welvera/services/update/UpdateEvent/".
 */
public enum UpdateEvent {

	/** An update has started. */
	STARTED
}
