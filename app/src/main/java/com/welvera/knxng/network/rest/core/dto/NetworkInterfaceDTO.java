/*
 * Carries one network interface's settings between Java and JSON, with Gson using the lowercase
 * names given in the annotations. Gson reads and writes the fields directly, so the two DNS lists
 * travel as JSON arrays, while the Java accessors expose each list as one comma-separated string.
 * Equality and hashing cover every field, and compare the DNS arrays by content.
 */
package com.welvera.knxng.network.rest.core.dto;

import com.google.common.base.Joiner;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public final class NetworkInterfaceDTO implements Serializable {

	private String name;
	
	@SerializedName(value="ipautoconfiguration")
	private boolean ipAutoConfiguration;
	
	@SerializedName(value="dnsautoconfiguration")
	private boolean dnsAutoConfiguration;

	@SerializedName(value="ipaddress")
	private String ipAddress;
	
	@SerializedName(value="macaddress")
	private String serverMACAddress;
	
	@SerializedName(value="subnetmask")
	private String subnetMask;
	
	@SerializedName(value="defaultgateway")
	private String defaultGateway;
	
	@SerializedName(value="dnsserver")
	private String[] dnsServer;

	@SerializedName(value="alternatedns")
	private String[] alternateDns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIpAutoConfiguration() {
		return ipAutoConfiguration;
	}

	public void setIpAutoConfiguration(boolean ipAutoConfiguration) {
		this.ipAutoConfiguration = ipAutoConfiguration;
	}

	public boolean isDnsAutoConfiguration() {
		return dnsAutoConfiguration;
	}

	public void setDnsAutoConfiguration(boolean dnsAutoConfiguration) {
		this.dnsAutoConfiguration = dnsAutoConfiguration;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getServerMACAddress() {
		return serverMACAddress;
	}

	public void setServerMACAddress(String serverMACAddress) {
		this.serverMACAddress = serverMACAddress;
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
	
	/**
	 * Joins the stored entries with commas, skipping null elements, and returns null when no list
	 * has been set. For example, {"a", "b"} gives "a,b".
	 */
	public String getDnsServer() {
		String ret = null;
		if (null != dnsServer) {
			Joiner joiner = Joiner.on(",").skipNulls();
			ret = joiner.join(dnsServer);			
		}
		return ret;
	}

	/**
	 * Splits on commas without trimming, so "a, b" stores "a" and " b". String.split drops
	 * trailing empty parts, so "a,b," gives two entries. An empty string stores one empty entry,
	 * and a null argument leaves the current list untouched.
	 */
	public void setDnsServer(String dnsServer) {
		if (null != dnsServer) {
			this.dnsServer = dnsServer.split(",");
		}
	}

	public String getAlternateDns() {
		String ret = null;
		if (null != alternateDns) {
			Joiner joiner = Joiner.on(",").skipNulls();
			ret = joiner.join(alternateDns);			
		}
		return ret;
	}

	/**
	 * Follows the same splitting rules as setDnsServer, including keeping the old list when the
	 * argument is null.
	 */
	public void setAlternateDns(String alternateDns) {
		if (null != alternateDns) {
			this.alternateDns = alternateDns.split(",");
		}
	}

	@Override
	public int hashCode() {
		// The arrays are hashed by content to match the Arrays.equals checks in equals, so two
		// DTOs with equal DNS lists get equal hashes.
		return Objects.hash(name, ipAutoConfiguration, dnsAutoConfiguration, ipAddress, subnetMask, defaultGateway, serverMACAddress) + Arrays.hashCode(dnsServer) + Arrays.hashCode(alternateDns);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof NetworkInterfaceDTO)) {
			return false;
		}
		NetworkInterfaceDTO other = (NetworkInterfaceDTO) obj;
		// Each comparison is folded in with &=, so every field is compared even after a mismatch.
		// Objects.equals on the boolean fields compares their boxed values.
		boolean result = Objects.equals(serverMACAddress, other.serverMACAddress);
		result &= Objects.equals(name, other.name);
		result &= Objects.equals(ipAutoConfiguration, other.ipAutoConfiguration);
		result &= Objects.equals(dnsAutoConfiguration, other.dnsAutoConfiguration);
		result &= Objects.equals(ipAddress, other.ipAddress);
		result &= Objects.equals(subnetMask, other.subnetMask);
		result &= Objects.equals(defaultGateway, other.defaultGateway);
		result &= Arrays.equals(dnsServer, other.dnsServer);
		result &= Arrays.equals(alternateDns, other.alternateDns);
		return result;
	}

}
