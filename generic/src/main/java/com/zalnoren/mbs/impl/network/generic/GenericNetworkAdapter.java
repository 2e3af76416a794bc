package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Wraps a NetInterface that can be replaced later; every delegated call follows the current one.
 */
public class GenericNetworkAdapter implements NetworkAdapter {

	private NetInterface iface;

	public GenericNetworkAdapter(NetInterface iface) {
		this.iface = iface;
	}

	NetInterface getInterface() {
		return iface;
	}

	/**
	 * @param iface
	 *          New value for NetInterface
	 */
	void setInterface(NetInterface iface) {
		this.iface = iface;
	}

	public void setNetworkInterface(NetworkInterface netInterface) {
		iface.setNetworkInterface(netInterface);
	}

	public void disable() {
		Scripts.runScript("NetworkAdapter_disable",
				new String[] { iface.getName() });
	}

	public void enable() {
		Scripts.runScript("NetworkAdapter_enable",
				new String[] { iface.getName() });
	}

	/**
	 * 0 is the plain access type; GenericWLANAdapter overrides it with 1.
	 */
	public int getAccessType() {
		return 0;
	}

	public Dictionary getAdapterProperties() {
		return iface.getProperties();
	}

	public Vector getConnections() {
		// Callers get a shallow copy, so they cannot add or remove entries in the interface's
		// list, but the connections themselves are shared.
		return (Vector) iface.getConnections().clone();
	}

	/**
	 * Returns the live list for package code that edits connections in place. For
	 * ExternalInterface this is a fresh empty vector, so edits are not kept.
	 */
	Vector getMutableConnections() {
		return iface.getConnections();
	}

	public int getNetworkType() {
		return 0;
	}

	public boolean isEnabled() {
		return iface.isEnabled();
	}

	public boolean isLinked() {
		return iface.isLinked();
	}

	public boolean isLoopback() {
		return iface.isLoopback();
	}

	public boolean isVirtual() {
		return iface.isVirtual();
	}

	public String toString() {
		return iface.toString();
	}

	public String getName() {
		return iface.getName();
	}

	/**
	 * Provides the list of all properties supported by this adapter, as
	 * reported by the script, or the provider's default list when the script
	 * gives no result.
	 * 
	 * @return the supported properties for this adapter.
	 */
	public String[] getAllSupportedProperties() {
		String[] props = Scripts.execScript(
				"NetworkAdapter_getAllSupportedProperties",
				new String[] { iface.getName() });
		return (null != props) ? props
				: GenericNetworkAdapterProvider.SUPPORTED_PROPERTIES;
	}

	/**
	 * Provides the list of writable properties for this adapter, as reported
	 * by the script.
	 * 
	 * @return the names of the writable properties for this adapter.
	 */
	public String[] getAllWritableProperties() {
		String[] props = Scripts.execScript(
				"NetworkAdapter_getAllWritableProperties",
				new String[] { iface.getName() });
		// This may be null when the script gives no result.
		return props;
	}
}
