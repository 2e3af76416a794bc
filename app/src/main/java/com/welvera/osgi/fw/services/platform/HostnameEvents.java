package com.welvera.osgi.fw.services.platform;

/**
 * Host name events; the name ends the topic
 * "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/".
 */
public enum HostnameEvents {

	/** The host name has changed. */
	CHANGED
}
