/*
 * Stand-in for the platform's network manager: the implementation of
 * com.zalnoren.mbs.services.network.NetworkManager that the stubs bundle registers.
 */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;
import com.zalnoren.util.ref.Log;

/**
 * Takes on every registered {@link NetworkAdapterProvider} (init on arrival, deinit on departure)
 * and offers their adapters. It only reads: it never changes the machine's network itself.
 */
public class NetworkManagerImpl implements NetworkManager, ServiceTrackerCustomizer {

	private final BundleContext bc;

	private final Log log;

	private final ServiceTracker tracker;

	private final List providers = new ArrayList();

	public NetworkManagerImpl(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		tracker = new ServiceTracker(bc, NetworkAdapterProvider.class.getName(), this);
	}

	public void start() {
		tracker.open();
	}

	public void stop() {
		tracker.close();
	}

	public NetworkAdapter[] getNetworkAdapters() {
		List ranked;
		synchronized (providers) {
			ranked = new ArrayList(providers);
		}
		Collections.sort(ranked, new Comparator() {
			public int compare(Object a, Object b) {
				int ra = ((NetworkAdapterProvider) a).getRankingLevel();
				int rb = ((NetworkAdapterProvider) b).getRankingLevel();
				return ra > rb ? -1 : (ra == rb ? 0 : 1);
			}
		});
		Map byName = new LinkedHashMap();
		for (int i = 0; i < ranked.size(); i++) {
			NetworkAdapter[] adapters = ((NetworkAdapterProvider) ranked.get(i)).getNetworkAdapters();
			for (int j = 0; adapters != null && j < adapters.length; j++) {
				if (adapters[j] != null && !byName.containsKey(adapters[j].getName())) {
					byName.put(adapters[j].getName(), adapters[j]);
				}
			}
		}
		return (NetworkAdapter[]) byName.values().toArray(new NetworkAdapter[byName.size()]);
	}

	public Object addingService(ServiceReference reference) {
		NetworkAdapterProvider provider = (NetworkAdapterProvider) bc.getService(reference);
		if (provider == null) {
			return null;
		}
		try {
			provider.init(new ProviderSPI(provider));
		} catch (RuntimeException e) {
			log.error("Network adapter provider " + provider.getProviderName() + " failed to start", e);
			bc.ungetService(reference);
			return null;
		}
		synchronized (providers) {
			providers.add(provider);
		}
		log.info("Network adapter provider added: " + provider.getProviderName());
		return provider;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		NetworkAdapterProvider provider = (NetworkAdapterProvider) service;
		synchronized (providers) {
			providers.remove(provider);
		}
		try {
			provider.deinit();
		} catch (RuntimeException e) {
			log.error("Network adapter provider " + provider.getProviderName() + " failed to stop", e);
		}
		bc.ungetService(reference);
		log.info("Network adapter provider removed: " + provider.getProviderName());
	}

	/** What one provider reports: logged. */
	private final class ProviderSPI implements NetworkManagerSPI {

		private final String providerName;

		ProviderSPI(NetworkAdapterProvider provider) {
			this.providerName = provider.getProviderName();
		}

		public void networkAdapterAdded(NetworkAdapter adapter) {
			log.info("[" + providerName + "] network adapter added: " + adapter.getName());
		}

		public void networkAdapterRemoved(NetworkAdapter adapter) {
			log.info("[" + providerName + "] network adapter removed: " + adapter.getName());
		}

		public void networkConnectionCreated(NetworkAdapter adapter, NetworkConnection connection) {
			log.info("[" + providerName + "] network connection created on " + adapter.getName() + ": " + connection);
		}

		public void networkConnectionDestroyed(NetworkAdapter adapter, NetworkConnection connection) {
			log.info("[" + providerName + "] network connection destroyed on " + adapter.getName() + ": " + connection);
		}
	}
}
