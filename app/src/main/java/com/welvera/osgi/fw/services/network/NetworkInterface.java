/*
 * Holds one interface's offline settings as plain mutable fields that Gson writes to and reads
 * from the stored JSON list, one object per interface.
 */
package com.welvera.osgi.fw.services.network;

/**
 * The configuration of a network interface of the box, as stored for the offline mode (front switch
 * not ONLINE) by the {@link NetworkInterfaceManager}.
 */
public class NetworkInterface {

	/**
	 * The key of the stored list: writing an interface replaces the stored entry of the same name.
	 * Gson maps fields by name, so renaming a field leaves its value unread in files written
	 * before.
	 */
	private String name;

	private String serverMACAddress;

	private boolean ipAutoConfiguration;

	private String ipAddress;

	private String subnetMask;

	private String defaultGateway;

	/**
	 * When read from a live adapter, set only when IP auto configuration is on and no user DNS
	 * servers are reported.
	 */
	private boolean dnsAutoConfiguration;

	private String userDns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerMACAddress() {
		return serverMACAddress;
	}

	public void setServerMACAddress(String serverMACAddress) {
		this.serverMACAddress = serverMACAddress;
	}

	public boolean isIpAutoConfiguration() {
		return ipAutoConfiguration;
	}

	public void setIpAutoConfiguration(boolean ipAutoConfiguration) {
		this.ipAutoConfiguration = ipAutoConfiguration;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public boolean isDnsAutoConfiguration() {
		return dnsAutoConfiguration;
	}

	public void setDnsAutoConfiguration(boolean dnsAutoConfiguration) {
		this.dnsAutoConfiguration = dnsAutoConfiguration;
	}

	public String getUserDns() {
		return userDns;
	}

	public void setUserDns(String userDns) {
		this.userDns = userDns;
	}
}
