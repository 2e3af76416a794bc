package com.welvera.osgi.fw.services.network;

import com.welvera.osgi.fw.services.network.exception.NetworkInterfaceException;

import java.util.List;

/**
 * Keeps the offline configuration of the network interfaces of the box: the one reported and
 * edited while the front switch is not ONLINE.
 */
public interface NetworkInterfaceManager {

	/**
	 * @return the offline configuration of each network interface.
	 * @throws NetworkInterfaceException
	 *             when the stored configuration cannot be read.
	 */
	List<NetworkInterface> readOfflineInterfaces() throws NetworkInterfaceException;

	/**
	 * Stores the offline configuration of a network interface, replacing the one stored under the
	 * same name.
	 * 
	 * @param offlineInterface
	 *            the configuration.
	 * @throws NetworkInterfaceException
	 *             when it cannot be stored.
	 */
	void writeOfflineInterface(NetworkInterface offlineInterface) throws NetworkInterfaceException;
}
