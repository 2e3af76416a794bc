/*
 * Stand-in for the platform's network adapter provider
 * (com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider), written from its callers in this
 * program.
 */
package com.zalnoren.mbs.services.network.spi;

import com.zalnoren.mbs.services.network.NetworkAdapter;

/**
 * A service that offers network adapters to the network manager. The manager calls
 * {@link #init(NetworkManagerSPI)} when it takes the provider on, and {@link #deinit()} when it
 * lets it go.
 */
public interface NetworkAdapterProvider {

	/**
	 * @param managerSpi
	 *            where the provider reports its adapters' changes
	 */
	void init(NetworkManagerSPI managerSpi);

	void deinit();

	/** @return the provider's adapters, an empty array before init */
	NetworkAdapter[] getNetworkAdapters();

	String getProviderName();

	/** @return the provider's rank: of two adapters of the same name, the higher rank's wins */
	int getRankingLevel();

	/** @return the access types of the adapters the provider creates */
	int[] getSupportedNetworkAdapters();

	/** @return the names of the properties the adapters of this type report */
	String[] getAllSupportedProperties(int adapterType);

	/** @return the names of the properties of the adapters of this type that can be set, or null */
	String[] getAllWritableProperties(int adapterType);
}
