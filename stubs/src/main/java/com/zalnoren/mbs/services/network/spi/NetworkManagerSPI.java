/*
 * Stand-in for the platform's network manager callback
 * (com.zalnoren.mbs.services.network.spi.NetworkManagerSPI), written from its callers in this
 * program.
 */
package com.zalnoren.mbs.services.network.spi;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;

/**
 * What a {@link NetworkAdapterProvider} tells the network manager about its adapters.
 */
public interface NetworkManagerSPI {

	void networkAdapterAdded(NetworkAdapter adapter);

	void networkAdapterRemoved(NetworkAdapter adapter);

	void networkConnectionCreated(NetworkAdapter adapter, NetworkConnection connection);

	void networkConnectionDestroyed(NetworkAdapter adapter, NetworkConnection connection);
}
