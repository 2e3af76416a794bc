/*
 * Wraps a java.net.NetworkInterface and answers state queries through NetworkInterface methods
 * found by reflection, falling back to named scripts when those methods are absent. The address
 * list is turned into GenericConnection objects once, at construction, and getConnections returns
 * that same vector. Adapter properties come from a script and are completed with a colon-separated
 * hex MAC address when the runtime offers getHardwareAddress. The four Method fields are static
 * and shared by every instance, and a null one selects the script path.
 */
package com.zalnoren.mbs.impl.network.generic;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JavaNetInterface implements NetInterface {

	private final static char[] HEX_CHARS =
			{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
					'd', 'e', 'f' };

	private final static char MAC_ADDRESS_DELIMITER = ':';

	private static Method netInterfaceMethodIsUp;

	private static Method netInterfaceMethodIsLoopback;

	private static Method netInterfaceMethodIsVirtual;

	private static Method netInterfaceMethodGetHardwareAddress;
	// The methods are looked up reflectively since older runtimes lack them.
	static {
		// The four lookups run in order, and a NoSuchMethodException for any of them clears all
		// four, so either every reflective call is used or each query goes to its script. Any
		// other failure is only logged, which leaves whichever fields were already set.
		try {
			netInterfaceMethodIsUp = NetworkInterface.class.getDeclaredMethod("isUp", null);
			netInterfaceMethodIsLoopback =
					NetworkInterface.class.getDeclaredMethod("isLoopback", null);
			netInterfaceMethodIsVirtual =
					NetworkInterface.class.getDeclaredMethod("isVirtual", null);
			netInterfaceMethodGetHardwareAddress =
					NetworkInterface.class.getDeclaredMethod("getHardwareAddress", null);
		} catch (NoSuchMethodException nsme) {
			netInterfaceMethodIsUp = null;
			netInterfaceMethodIsLoopback = null;
			netInterfaceMethodIsVirtual = null;
			netInterfaceMethodGetHardwareAddress = null;
		} catch (Throwable t) {
			GenericActivator.error("The network interface API cannot be discovered.", t);
		}
	}

	private NetworkInterface nifce;

	private Vector connections;

	public JavaNetInterface(NetworkInterface nifce) {
		this.nifce = nifce;
		// Each GenericConnection holds a reference back to this instance, so connection scripts
		// receive this interface's name.
		this.connections = getInetAddresses(nifce);
	}

	public String getName() {
		return nifce.getName();
	}

	public boolean isEnabled() {
		// No method is passed, so enabled is always read from the script and defaults to true when
		// the script fails.
		return invokeNetInterfaceMethod(null, true, true,
				"NetworkAdapter_isEnabled");
	}

	public boolean isLinked() {
		// Linked uses isUp. It is true if the script fallback fails, but false if the reflective
		// call throws.
		return invokeNetInterfaceMethod(netInterfaceMethodIsUp, true, false,
				"NetworkAdapter_isLinked");
	}

	public boolean isLoopback() {

		return invokeNetInterfaceMethod(netInterfaceMethodIsLoopback, false, false,
				"NetworkAdapter_isLoopback");
	}

	public boolean isVirtual() {

		return invokeNetInterfaceMethod(netInterfaceMethodIsVirtual, false, false,
				"NetworkAdapter_isVirtual");
	}

	public Dictionary getProperties() {
		return addMissingAdapterProperties(Scripts.processProperties(Scripts
				.execScript("NetworkAdapter_getAdapterProperties",
						new String[] { nifce.getName() })));
	}

	public Vector getConnections() {
		return connections;
	}

	/**
	 * @param nifce
	 *            New value for Nifce
	 */
	public void setNetworkInterface(NetworkInterface nifce) {
		this.nifce = nifce;
	}

	private Vector getInetAddresses(NetworkInterface nifce) {
		Vector v = new Vector(3);
		Enumeration inetAddresses = nifce.getInetAddresses();
		while (inetAddresses.hasMoreElements()) {
			v.add(new GenericConnection(
					(InetAddress) inetAddresses.nextElement(), this));
		}
		return v;
	}

	public boolean isExternal() {
		return false;
	}

	public String toString() {
		StringBuffer bf =
				new StringBuffer("Display name: " + nifce.getDisplayName()
						+ "\n");
		bf.append("Name: " + nifce.getName() + ", loopback: " + isLoopback()
				+ ", virtual: " + isVirtual() + ", enabled=" + isEnabled()
				+ ", linked=" + isLinked() + "\n");
		Enumeration inetAddresses = nifce.getInetAddresses();
		while (inetAddresses.hasMoreElements()) {
			InetAddress inetAddress =
					(InetAddress) inetAddresses.nextElement();
			bf.append("InetAddress: " + inetAddress + "\n");
		}

		bf.append(" ---\n");
		return bf.toString();
	}

	/**
	 * Adds the MAC address from the Java network interface API when the
	 * script did not supply one.
	 */
	private Dictionary addMissingAdapterProperties(Dictionary currentAdapterProps) {
		if (null == netInterfaceMethodGetHardwareAddress) {
			// the MAC address cannot be read without the method
			return currentAdapterProps;
		} else {
			if (null != currentAdapterProps) {
				if (null != currentAdapterProps
						.get("MACaddress")) {
					return currentAdapterProps;
				}
				// add the MAC address
			} else {
				currentAdapterProps = new Hashtable(1, 1.0f);
			}

			try {
				String macAddress =
						toHex((byte[]) netInterfaceMethodGetHardwareAddress.invoke(nifce, null),
								MAC_ADDRESS_DELIMITER);

				if (null != macAddress) {
					currentAdapterProps.put(
							"MACaddress", macAddress);
				}
			} catch (Exception e) {
				GenericActivator.error(
						"The network interface method "
						+ netInterfaceMethodGetHardwareAddress.getName()
						+ " failed for: " + nifce.getName(), e);

			}
		}

		// An empty table, for example when there are no script properties and the hardware address
		// is null or empty, is returned as null rather than as an empty dictionary.
		return (currentAdapterProps.isEmpty()) ? null : currentAdapterProps;
	}

	/**
	 * Invokes the given network interface method, or falls back to the script
	 * when the method is not available.
	 */
	private boolean invokeNetInterfaceMethod(Method method, boolean defaultValue, boolean failValue, String scriptName) {
		// On the script path, the first result line is parsed with Boolean.valueOf, so any text
		// other than true gives false. An exception, such as from a null or empty result array,
		// gives defaultValue.
		if (null == method) {
			try {
				return Boolean.valueOf(Scripts
						.execScript(scriptName, new String[] { nifce.getName() })[0]).booleanValue();
			} catch (Throwable e) {
				return defaultValue;
			}
		}

		try {
			// Any exception from the invocation, the cast or the unboxing of a null result is
			// logged and yields failValue.
			return ((Boolean) method.invoke(nifce, null)).booleanValue();
		} catch (Exception e) {
			GenericActivator.error("The network interface method " + method.getName() + " failed for: "
					+ nifce.getName(), e);
			return failValue;
		}
	}

	private static String toHex(byte[] bytes, char delim) {
		// Null or empty input yields null, which addMissingAdapterProperties treats as having no
		// MAC address to add.
		if (null == bytes || 0 == bytes.length) {
			return null;
		}

		StringBuffer hex = new StringBuffer();
		int lastIndex = bytes.length - 1;
		for (int i = 0; i <= lastIndex; i++) {
			// Masking turns the signed byte into 0 to 255, so both indexes stay within HEX_CHARS.
			// For the bytes 0x0A and 0xFF, 10 gives '0' and 'a' and 255 gives 'f' and 'f',
			// producing 0a:ff with the delimiter only between bytes.
			int currentByte = (bytes[i] & 0xFF);
			hex.append(HEX_CHARS[currentByte / 16]);
			hex.append(HEX_CHARS[currentByte % 16]);
			if (i != lastIndex) {
				hex.append(delim);
			}
		}

		return hex.toString();
	}
}
