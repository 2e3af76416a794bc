/*
 * Stores the offline settings of network interfaces as one pretty-printed JSON list, read whole
 * and rewritten whole. readOfflineInterfaces() merges the stored entries with the live adapters of
 * the network manager and skips loopback ones. writeOfflineInterface() fills a missing MAC address
 * from the adapter, replaces the entry by name, rewrites the file through a temporary one and then
 * posts an event. Both public methods are synchronized, so their read-modify-write of the file
 * does not interleave within this instance; the file location is set in activate(), which must run
 * before either.
 */
package com.welvera.osgi.fw.services.network.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.welvera.osgi.fw.services.network.NetworkInterface;
import com.welvera.osgi.fw.services.network.NetworkInterfaceManager;
import com.welvera.osgi.fw.services.network.exception.NetworkInterfaceException;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the offline configuration of the network interfaces in a JSON file under the runtime's
 * data folder (framework property "knxbox.data.dir", "data" by default). An interface of the
 * platform's network manager that was never written is reported with its current configuration.
 * A written interface is posted under {@link #NETWORK_CHANGED_TOPIC}, with its name.
 */
@Component
@Service(value = NetworkInterfaceManager.class)
public class NetworkInterfaceManagerImpl implements NetworkInterfaceManager {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Framework property naming the runtime's data folder. */
	private static final String DATA_DIR_PROPERTY = "knxbox.data.dir";

	private static final String DEFAULT_DATA_DIR = "data";

	private static final String OFFLINE_INTERFACES_FILE = "network" + File.separator + "offline-interfaces.json";

	/** Posted when the configuration of an interface was written. */
	public static final String NETWORK_CHANGED_TOPIC = "com/welvera/osgi/fw/system/networkEvent/CHANGED";

	/** Values of the "DHCP_mode" status key. */
	private static final String DHCP_AUTO = "1";

	@Reference
	private NetworkManager networkManager;

	@Reference
	private EventAdmin eventAdmin;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private File offlineInterfacesFile;

	@Activate
	protected void activate(BundleContext bundleContext) {
		// A relative folder such as the default resolves against the working directory; with the
		// property set to /srv/box the file is /srv/box/network/offline-interfaces.json.
		String dataDir = bundleContext.getProperty(DATA_DIR_PROPERTY);
		if (dataDir == null || dataDir.isEmpty()) {
			dataDir = DEFAULT_DATA_DIR;
		}
		offlineInterfacesFile = new File(dataDir, OFFLINE_INTERFACES_FILE);
		logger.debug("NetworkInterfaceManager: offline interfaces kept in {}", offlineInterfacesFile.getAbsolutePath());
	}

	@Override
	public synchronized List<NetworkInterface> readOfflineInterfaces() throws NetworkInterfaceException {
		Map<String, NetworkInterface> interfaces = readStoredInterfaces();
		// The interfaces of the platform that were never written come with their current
		// configuration, after the stored ones.
		for (NetworkAdapter adapter : getNetworkAdapters()) {
			// Stored entries keep their file order and come first, because the map is insertion
			// ordered; a stored interface with no live adapter is still reported.
			if (!adapter.isLoopback() && !interfaces.containsKey(adapter.getName())) {
				interfaces.put(adapter.getName(), toNetworkInterface(adapter));
			}
		}
		return new ArrayList<NetworkInterface>(interfaces.values());
	}

	@Override
	public synchronized void writeOfflineInterface(NetworkInterface offlineInterface) throws NetworkInterfaceException {
		if (offlineInterface == null || offlineInterface.getName() == null || offlineInterface.getName().isEmpty()) {
			throw new NetworkInterfaceException("the network interface to store has no name");
		}
		// The MAC is filled only when none was given and a live adapter of that name exists, and
		// it is set on the caller's object.
		if (offlineInterface.getServerMACAddress() == null) {
			NetworkAdapter adapter = getNetworkAdapter(offlineInterface.getName());
			if (adapter != null) {
				offlineInterface.setServerMACAddress(getMacAddress(adapter));
			}
		}
		Map<String, NetworkInterface> interfaces = readStoredInterfaces();
		interfaces.put(offlineInterface.getName(), offlineInterface);
		writeStoredInterfaces(interfaces);
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("name", offlineInterface.getName());
		// Posted asynchronously and only after the file was written, so a failed write posts
		// nothing; the event carries the interface name under the key name.
		eventAdmin.postEvent(new Event(NETWORK_CHANGED_TOPIC, properties));
	}

	private Map<String, NetworkInterface> readStoredInterfaces() throws NetworkInterfaceException {
		Map<String, NetworkInterface> interfaces = new LinkedHashMap<String, NetworkInterface>();
		// A missing file gives an empty map, and so does an empty file, for which Gson returns
		// null.
		if (offlineInterfacesFile.isFile()) {
			Type listType = new TypeToken<List<NetworkInterface>>() {
			}.getType();
			try (Reader reader = new InputStreamReader(Files.newInputStream(offlineInterfacesFile.toPath()),
					StandardCharsets.UTF_8)) {
				List<NetworkInterface> stored = gson.fromJson(reader, listType);
				if (stored != null) {
					for (NetworkInterface networkInterface : stored) {
						// With two entries of the same name, the later one wins but keeps the
						// position of the first.
						interfaces.put(networkInterface.getName(), networkInterface);
					}
				}
			} catch (IOException | JsonParseException e) {
				throw new NetworkInterfaceException("cannot read the offline network interfaces from "
						+ offlineInterfacesFile.getAbsolutePath(), e);
			}
		}
		return interfaces;
	}

	private void writeStoredInterfaces(Map<String, NetworkInterface> interfaces) throws NetworkInterfaceException {
		File folder = offlineInterfacesFile.getParentFile();
		// The temporary file sits in the same folder, so the move stays within one file system;
		// the folder is never null because the file path always includes the network folder.
		File tempFile = new File(folder, offlineInterfacesFile.getName() + ".tmp");
		try {
			Files.createDirectories(folder.toPath());
			try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tempFile.toPath()), StandardCharsets.UTF_8)) {
				// Closing the writer at the end of this block flushes the JSON before the move
				// runs.
				gson.toJson(new ArrayList<NetworkInterface>(interfaces.values()), writer);
			}
			// Replaced in one move, so a failed write leaves the former file whole.
			Files.move(tempFile.toPath(), offlineInterfacesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new NetworkInterfaceException("cannot write the offline network interfaces to "
					+ offlineInterfacesFile.getAbsolutePath(), e);
		}
	}

	private List<NetworkAdapter> getNetworkAdapters() {
		List<NetworkAdapter> adapters = new ArrayList<NetworkAdapter>();
		// A null array from the network manager gives an empty list.
		NetworkAdapter[] networkAdapters = networkManager.getNetworkAdapters();
		if (networkAdapters != null) {
			for (NetworkAdapter adapter : networkAdapters) {
				adapters.add(adapter);
			}
		}
		return adapters;
	}

	private NetworkAdapter getNetworkAdapter(String name) {
		for (NetworkAdapter adapter : getNetworkAdapters()) {
			// The first adapter with the name wins; callers pass a non-null name.
			if (name.equals(adapter.getName())) {
				return adapter;
			}
		}
		return null;
	}

	private String getMacAddress(NetworkAdapter adapter) {
		// Null when the adapter has no properties or no MACaddress entry.
		return adapter.getAdapterProperties() == null ? null : (String) adapter.getAdapterProperties().get("MACaddress");
	}

	/**
	 * The current configuration of an adapter, read from the status of its connections (the last
	 * one wins, as in the REST conversion).
	 */
	private NetworkInterface toNetworkInterface(NetworkAdapter adapter) {
		NetworkInterface networkInterface = new NetworkInterface();
		networkInterface.setName(adapter.getName());
		networkInterface.setServerMACAddress(getMacAddress(adapter));
		if (adapter.getConnections() != null) {
			// The connections are copied before the loop, and each connection with a status
			// overwrites every setting while connections without one are skipped. With none, only
			// the name and MAC are set and both flags stay false.
			for (Object connection : new ArrayList<Object>(adapter.getConnections())) {
				Dictionary<Object, Object> status = ((NetworkConnection) connection).getCurrentStatus();
				if (status == null) {
					continue;
				}
				// DHCP_mode equal to the string 1 turns IP auto configuration on; for example,
				// with DHCP_mode 1 and no UserDNSServers both flags are true, while any user DNS
				// value turns DNS auto configuration off.
				boolean ipAuto = DHCP_AUTO.equals(status.get("DHCP_mode"));
				String userDns = (String) status.get("UserDNSServers");
				networkInterface.setIpAutoConfiguration(ipAuto);
				networkInterface.setIpAddress((String) status.get("IP"));
				networkInterface.setSubnetMask((String) status.get("SubnetMask"));
				networkInterface.setDefaultGateway((String) status.get("Gateway"));
				networkInterface.setDnsAutoConfiguration(ipAuto && userDns == null);
				networkInterface.setUserDns(userDns);
			}
		}
		return networkInterface;
	}

	protected void bindNetworkManager(NetworkManager networkManager) {
		this.networkManager = networkManager;
	}

	protected void unbindNetworkManager(NetworkManager networkManager) {
		// Clears the field only when the unbound service is the one held, as the event admin
		// unbind below also does.
		if (this.networkManager == networkManager) {
			this.networkManager = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
