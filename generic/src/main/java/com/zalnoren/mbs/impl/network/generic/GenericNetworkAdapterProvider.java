package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;

import org.osgi.framework.BundleContext;

public class GenericNetworkAdapterProvider implements NetworkAdapterProvider {

	private static final int PROVIDER_RANKING = 0;
	private static final String PROVIDER_NAME = "Generic Network Provider";
	/**
	 * These are the access types this provider creates: 0 for plain adapters and 1 for WLAN
	 * adapters, as chosen by NetworkAdapterFactory.
	 */
	private static final int[] SUPPORTED_ADAPTERS = { 0, 1 };

	/**
	 * These are the keys GenericConnection fills in itself when a script omits them.
	 */
	static final String[] SUPPORTED_PROPERTIES = { "Hostname", "IP" };

	private NetworkInterfacesManager niManager;

	private final BundleContext bc;

	public GenericNetworkAdapterProvider(BundleContext bc) {
		this.bc = bc;
	}

	public void init(NetworkManagerSPI managerSpi) {
		synchronized (this) {
			// Repeated init calls keep the first manager; a new one is made only after deinit.
			if (null == niManager) {
				niManager = new NetworkInterfacesManager(managerSpi, bc);
			}
		}
	}

	public void deinit() {
		synchronized (this) {
			if (null != niManager) {
				niManager.quit();
				niManager = null;
			}
		}
	}
	
	/** 
	 * <p>The Generic Network Adapter Provider does not support any optional properties.</p>
	 * 
	 * @param adapterType
	 *            Type of network/adapter.
	 * @return the name of the supported properties for all {@code NetworkAdapter}
	 *         instances of a given type created by this provider.
	 */
	public String[] getAllSupportedProperties(int adapterType) {
		// The provider does not support any optional properties.
		return SUPPORTED_PROPERTIES;
	}

	/** 
	 * <p>The Generic Network Adapter Provider does not support writable properties.</p>
	 * 
	 * @param adapterType
	 *            Type of network/adapter.
	 * @return always {@code null}.
	 */
	public String[] getAllWritableProperties(int adapterType) {
		// The provider does not support writable properties at all
		return null;
	}

	public NetworkAdapter[] getNetworkAdapters() {
		NetworkInterfacesManager tempManager;
		synchronized (this) {
			if (niManager == null) {
				// Before init or after deinit, the result is an empty array rather than null.
				return new NetworkAdapter[0];
			}
			// The manager is captured under the lock but queried outside it, so a slow query does
			// not hold up init or deinit. A concurrent deinit may quit it meanwhile.
			tempManager = niManager;
		}
		return tempManager.getNetworkAdapters();
	}

	public String getProviderName() {
		return PROVIDER_NAME;
	}

	public int getRankingLevel() {
		return PROVIDER_RANKING;
	}

	public int[] getSupportedNetworkAdapters() {
		return SUPPORTED_ADAPTERS;
	}

	public void stop() {
		// stop and deinit share the same teardown, so the second of the two calls does nothing.
		deinit();
	}
}
