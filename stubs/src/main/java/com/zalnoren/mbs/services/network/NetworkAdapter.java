/*
 * Stand-in for the platform's network adapter (com.zalnoren.mbs.services.network.NetworkAdapter),
 * written from its callers in this program.
 */
package com.zalnoren.mbs.services.network;

import java.util.Dictionary;
import java.util.Vector;

/**
 * A network interface of the machine, as a {@code NetworkAdapterProvider} offers it.
 */
public interface NetworkAdapter {

	/** @return the interface's name, e.g. "eth0" */
	String getName();

	void enable();

	void disable();

	boolean isEnabled();

	/** @return whether a cable or a link is up */
	boolean isLinked();

	boolean isLoopback();

	boolean isVirtual();

	/** @return 0 for a plain adapter, 1 for a {@link WLANAdapter} */
	int getAccessType();

	int getNetworkType();

	/** @return the adapter's properties, e.g. "MACaddress" */
	Dictionary getAdapterProperties();

	/** @return the adapter's {@link NetworkConnection}s, one per address */
	Vector getConnections();

	/** @return the names of the properties the adapter reports */
	String[] getAllSupportedProperties();

	/** @return the names of the properties that can be set, or null */
	String[] getAllWritableProperties();
}
