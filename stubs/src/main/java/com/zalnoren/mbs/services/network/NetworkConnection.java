/*
 * Stand-in for the platform's network connection
 * (com.zalnoren.mbs.services.network.NetworkConnection), written from its callers in this program.
 */
package com.zalnoren.mbs.services.network;

import java.util.Dictionary;

/**
 * One address of a {@link NetworkAdapter}.
 */
public interface NetworkConnection {

	void enable();

	void disable();

	boolean isEnabled();

	boolean isConnected();

	int getConnectionType();

	/**
	 * @return the connection's status, e.g. "IP", "Hostname", "SubnetMask", "Gateway",
	 *         "DNSServers", "DHCP_mode"
	 */
	Dictionary getCurrentStatus();

	/**
	 * Changes the connection's settings.
	 */
	void setProperties(Dictionary properties) throws Exception;

	/** @return the names of the properties the connection reports */
	String[] getAllSupportedProperties();

	/** @return the names of the properties that can be set, or null */
	String[] getAllWritableProperties();
}
