/*
 * Common view of a network interface used by the adapters, implemented both over
 * java.net.NetworkInterface and through name-only script calls.
 */
package com.zalnoren.mbs.impl.network.generic;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

public interface NetInterface {

	public String getName();

	public boolean isEnabled();

	public boolean isLinked();

	public boolean isLoopback();

	public boolean isVirtual();

	public Dictionary getProperties();

	public Vector getConnections();

	public void setNetworkInterface(NetworkInterface netInterface);
}
