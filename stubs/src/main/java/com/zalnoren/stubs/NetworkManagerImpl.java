/*
 * Stand-in for the platform's network manager: the implementation of
 * com.zalnoren.mbs.services.network.NetworkManager that the stubs bundle registers.
 */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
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
 * Changes of the adapters are posted on the EventAdmin under "NetworkAdapter/added" and
 * "NetworkAdapter/removed" (an adapter, or every adapter of a provider that arrives or leaves),
 * "NetworkAdapter/linked" and "NetworkAdapter/unlinked" (a connection created or destroyed).
 */
public class NetworkManagerImpl implements NetworkManager, ServiceTrackerCustomizer {

	private final BundleContext bc;

	private final Log log;

	private final ServiceTracker tracker;

	private final ServiceTracker eventAdminTracker;

	private final List providers = new ArrayList();

	public NetworkManagerImpl(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		tracker = new ServiceTracker(bc, NetworkAdapterProvider.class.getName(), this);
		eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
	}

	public void start() {
		eventAdminTracker.open();
		tracker.open();
	}

	public void stop() {
		tracker.close();
		eventAdminTracker.close();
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
		postAll(provider, "added");
		return provider;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		NetworkAdapterProvider provider = (NetworkAdapterProvider) service;
		synchronized (providers) {
			providers.remove(provider);
		}
		postAll(provider, "removed");
		try {
			provider.deinit();
		} catch (RuntimeException e) {
			log.error("Network adapter provider " + provider.getProviderName() + " failed to stop", e);
		}
		bc.ungetService(reference);
		log.info("Network adapter provider removed: " + provider.getProviderName());
	}

	private void postAll(NetworkAdapterProvider provider, String change) {
		NetworkAdapter[] adapters = provider.getNetworkAdapters();
		for (int i = 0; adapters != null && i < adapters.length; i++) {
			post(change, adapters[i]);
		}
	}

	private void post(String change, NetworkAdapter adapter) {
		EventAdmin eventAdmin = (EventAdmin) eventAdminTracker.getService();
		if (eventAdmin != null) {
			eventAdmin.postEvent(new Event("NetworkAdapter/" + change, (Dictionary) new Hashtable()));
		} else {
			log.debug("No EventAdmin, network adapter " + adapter.getName() + " " + change + " not posted", null);
		}
	}

	/** What one provider reports: logged and posted. */
	private final class ProviderSPI implements NetworkManagerSPI {

		private final String providerName;

		ProviderSPI(NetworkAdapterProvider provider) {
			this.providerName = provider.getProviderName();
		}

		public void networkAdapterAdded(NetworkAdapter adapter) {
			log.info("[" + providerName + "] network adapter added: " + adapter.getName());
			post("added", adapter);
		}

		public void networkAdapterRemoved(NetworkAdapter adapter) {
			log.info("[" + providerName + "] network adapter removed: " + adapter.getName());
			post("removed", adapter);
		}

		public void networkConnectionCreated(NetworkAdapter adapter, NetworkConnection connection) {
			log.info("[" + providerName + "] network connection created on " + adapter.getName() + ": " + connection);
			post("linked", adapter);
		}

		public void networkConnectionDestroyed(NetworkAdapter adapter, NetworkConnection connection) {
			log.info("[" + providerName + "] network connection destroyed on " + adapter.getName() + ": " + connection);
			post("unlinked", adapter);
		}
	}
}
