package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.NetworkConnection;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Scripts identify a connection by its interface name and the textual form of its address.
 */
public class GenericConnection implements NetworkConnection {

	private final InetAddress address;

	private final NetInterface netInterface;

	public GenericConnection(InetAddress address, NetInterface netInterface) {
		this.address = address;
		this.netInterface = netInterface;
	}

	InetAddress getInetAddress() {
		return address;
	}

	public void disable() {
		Scripts.runScript("NetworkConnection_disable", new String[] {
				netInterface.getName(), getAddress() });
	}

	public void enable() {
		Scripts.runScript("NetworkConnection_enable", new String[] {
				netInterface.getName(), getAddress() });
	}

	public int getConnectionType() {
		return 0;
	}

	public Dictionary getCurrentStatus() {
		return addMissingConnectionStatusProperties(Scripts.processProperties(Scripts
				.execScript("NetworkConnection_getCurrentStatus", new String[] {
						netInterface.getName(), getAddress() })));
	}

	/**
	 * Ensures the status contains the IP and host name, taking them from the
	 * connection's address when the script did not supply them.
	 */
	private Dictionary addMissingConnectionStatusProperties(
			Dictionary currentStatus) {
		if (null == currentStatus) {
			currentStatus = new Hashtable(2, 1.0f);
		}

		if (null == currentStatus.get("IP")) {
			currentStatus.put("IP", getAddress());
		}

		if (null == currentStatus.get("Hostname")) {
			// getHostName may perform a reverse name lookup, so this can block when the script
			// omits the host name.
			currentStatus.put("Hostname", address
					.getHostName());
		}

		return currentStatus;
	}

	public boolean isConnected() {
		return invokeScript(true, "NetworkConnection_isConnected",
				new String[] { netInterface.getName(), getAddress() });
	}

	public boolean isEnabled() {
		return invokeScript(true, "NetworkConnection_isEnabled", new String[] {
				netInterface.getName(), getAddress() });
	}

	/**
	 * Unlike the other script calls, the properties are passed as given, without interface name or
	 * address.
	 */
	public void setProperties(Dictionary properties) throws Exception {
		Scripts.execScript("NetworkConnection_setProperties", properties);
	}

	/**
	 * Equality depends only on the address, so two connections on different interfaces with the
	 * same address are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof GenericConnection)) {
			return false;
		}

		return address.equals(((GenericConnection) o).address);
	}

	public int hashCode() {
		return address.hashCode();
	}

	public String toString() {
		return "GenericConnection: " + address.toString();
	}

	/**
	 * Provides the list of all supported properties for this connection, as
	 * reported by the script, or the provider's default list when the script
	 * gives no result.
	 */
	public String[] getAllSupportedProperties() {
		String[] props = Scripts.execScript(
				"NetworkConnection_getAllSupportedProperties", new String[] {
						netInterface.getName(), getAddress() });
		// The default is the provider's shared array, which lists the two keys this class fills in
		// itself.
		return (null != props) ? props
				: GenericNetworkAdapterProvider.SUPPORTED_PROPERTIES;
	}

	/**
	 * Provides the list of writable properties for this connection, as
	 * reported by the script.
	 */
	public String[] getAllWritableProperties() {
		String[] props = Scripts.execScript(
				"NetworkConnection_getAllWritableProperties", new String[] {
						netInterface.getName(), getAddress() });
		// This may be null when the script gives no result; no default applies here.
		return props;
	}

	private String getAddress() {
		return address.getHostAddress();
	}

	/**
	 * Runs the given script and parses its first result line as a boolean;
	 * any failure yields the default value.
	 */
	private boolean invokeScript(boolean defaultValue, String scriptName,
			Object[] args) {
		try {
			// A missing or empty result yields the default, and text other than "true" yields
			// false.
			return Boolean.valueOf(Scripts.execScript(scriptName, args)[0])
					.booleanValue();
		} catch (Throwable e) {
			return defaultValue;
		}
	}
}
