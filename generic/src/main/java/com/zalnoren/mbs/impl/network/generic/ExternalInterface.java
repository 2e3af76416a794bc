/*
 * Represents a network interface known only by its name, answering its state and property queries
 * by running a named script with that name as the single argument. The boolean queries go through
 * invokeScript, which reads the first result line and falls back to a default: enabled and linked
 * default to true, loopback and virtual to false. It reports no connections and ignores any
 * java.net interface handed to it.
 */
package com.zalnoren.mbs.impl.network.generic;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

public class ExternalInterface implements NetInterface {

	private String name;

	public ExternalInterface(String iname) {
		name = iname;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return invokeScript(true, "NetworkAdapter_isEnabled");
	}

	public boolean isLinked() {
		return invokeScript(true, "NetworkAdapter_isLinked");
	}

	public boolean isLoopback() {
		return invokeScript(false, "NetworkAdapter_isLoopback");
	}

	public boolean isVirtual() {
		return invokeScript(false, "NetworkAdapter_isVirtual");
	}

	public Dictionary getProperties() {
		return Scripts.processProperties(Scripts.execScript(
				"NetworkAdapter_getAdapterProperties", new String[] { name }));
	}

	public Vector getConnections() {
		// A new empty vector is built on each call, so a caller that changes it affects nothing
		// here.
		return new Vector(0);
	}

	public void setNetworkInterface(NetworkInterface netInterface) {
		/*
		 * does nothing
		 */
	}

	public boolean isExternal() {
		return true;
	}

	public String toString() {
		StringBuffer bf = new StringBuffer();
		bf.append("Name: " + name + ", loopback: " + isLoopback()
				+ ", virtual: " + isVirtual() + ", enabled=" + isEnabled()
				+ ", linked=" + isLinked() + "\n");
		bf.append(" ---\n");
		return bf.toString();
	}

	/**
	 * Runs the given script for this interface and parses its first result
	 * line as a boolean; any failure yields the default value.
	 */
	private boolean invokeScript(boolean defaultValue, String scriptName) {
		try {
			// Boolean.valueOf gives true only for the text true in any letter case, so any other
			// first line reads as false.
			return Boolean.valueOf(
					Scripts.execScript(scriptName, new String[] { name })[0])
					.booleanValue();
		} catch (Throwable e) {
			return defaultValue;
		}
	}
}
