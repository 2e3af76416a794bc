/*
 * Stand-in for the platform's network manager (com.zalnoren.mbs.services.network.NetworkManager),
 * written from its callers in this program. The stubs bundle registers a working implementation
 * (com.zalnoren.stubs.NetworkManagerImpl).
 */
package com.zalnoren.mbs.services.network;

/**
 * The machine's network adapters, as the registered
 * {@link com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider}s offer them.
 */
public interface NetworkManager {

	/**
	 * @return the adapters of every provider; of two adapters of the same name, the one of the
	 *         provider of higher ranking level
	 */
	NetworkAdapter[] getNetworkAdapters();
}
