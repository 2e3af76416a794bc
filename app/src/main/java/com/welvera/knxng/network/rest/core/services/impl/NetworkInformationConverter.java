package com.welvera.knxng.network.rest.core.services.impl;

import com.welvera.knxng.network.rest.core.dto.NetworkInterfaceDTO;
import com.welvera.osgi.fw.services.network.NetworkInterface;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * The network info converter.
 * Converter class that provide utility methods in order to 
 * convert a network adapter object from the native RI into the network interface   
 */
public class NetworkInformationConverter {
	
	/** DHCP STATIC constant. */
    public static final String DHCP_STATIC = "0";
    
    /** DHCP AUTO constant. */
    public static final String DHCP_AUTO = "1";

    /** Connection status key holding the user-defined DNS servers. */
    public final static String PROPERTY_USERDNS_SERVERS = "UserDNSServers";
    
	/**
	 * Instantiates a new network info converter.
	 */
	private NetworkInformationConverter() {
		//Utility class private constructor
	}
	
	
	/**
	 * Convert a network adapter to a network interface DTO object.
	 * 
	 * @param adapter the adapter
	 * @return the network interface dto
	 */
	public static NetworkInterfaceDTO convertNetworkAdapterToNetworkInterfaceDTO(NetworkAdapter adapter) {
		// Each connection overwrites the fields set by the previous one, so the last connection
		// wins. With no connections, only the MAC and name are set and both flags stay false.
		NetworkInterfaceDTO networkInterfaceDTO = new NetworkInterfaceDTO();
		
		if (null != adapter.getConnections()) {
			// Iterates over a copy, so the adapter's own collection is not walked directly.
			List<Object> connections = new ArrayList<Object>(adapter.getConnections());
			Dictionary<Object, Object> currentStatus;			
			for (Object connection : connections) {
				NetworkConnection networkConnection = (NetworkConnection) connection;
				currentStatus = networkConnection.getCurrentStatus();
				
				setDhcp(networkInterfaceDTO, (String) currentStatus.get("DHCP_mode"));
				// DNS counts as automatic only when DHCP_mode is "1" and no user DNS servers are
				// set; any user list makes it manual.
				setDNSAuto(networkInterfaceDTO, (String) currentStatus.get(PROPERTY_USERDNS_SERVERS), (String) currentStatus.get("DHCP_mode"));
				// The user-defined list goes to alternateDns and the effective list to dnsServer.
				// Missing keys give null, which those setters ignore.
				networkInterfaceDTO.setAlternateDns( (String) currentStatus.get(PROPERTY_USERDNS_SERVERS));
				networkInterfaceDTO.setDnsServer( (String) currentStatus.get("DNSServers"));
				networkInterfaceDTO.setIpAddress( (String) currentStatus.get("IP"));
				networkInterfaceDTO.setDefaultGateway( (String) currentStatus.get("Gateway"));
				networkInterfaceDTO.setSubnetMask( (String) currentStatus.get("SubnetMask"));			
			}
		}

		// The MAC and name come from the adapter itself and are set even without connections.
		networkInterfaceDTO.setServerMACAddress( (String) adapter.getAdapterProperties().get("MACaddress"));
		networkInterfaceDTO.setName(adapter.getName());

		return networkInterfaceDTO;
	}
	
    /**
     * Sets the DHCP Auto configuration flag.
     *
     * @param networkInterfaceDTO the network interface dto
     * @param dhcpMode the dhcp mode
     */
    private static void setDhcp(final NetworkInterfaceDTO networkInterfaceDTO, final String dhcpMode) {
		// Any value other than "1", including null, is treated as static.
		boolean ipAutoConfiguration = false;
		
		if (null != dhcpMode && dhcpMode.equals(DHCP_AUTO)) {
			ipAutoConfiguration = true;
		}
		networkInterfaceDTO.setIpAutoConfiguration(ipAutoConfiguration);
    }
    
    /**
     * Sets the DNS auto configuration flag.
     *
     * @param networkInterfaceDTO the network interface dto
     * @param userDNS the user dns
     * @param dhcpMode the dhcp mode
     */
    private static void setDNSAuto(final NetworkInterfaceDTO networkInterfaceDTO, final String userDNS, final String dhcpMode) {
		boolean dnsAuto = false;
		
		if (null == userDNS && DHCP_AUTO.equals(dhcpMode)) {
			dnsAuto = true;
		}
		networkInterfaceDTO.setDnsAutoConfiguration(dnsAuto);
    }
	
	/**
	 * Uses a network interface DTO object to fill a dictionary of properties.
	 * This dictionary of properties is used in order to set the corresponding zalnoren network connection.
	 * @param networkInterfaceDTO the network interface dto
	 * @return the dictionary of properties
	 */
	public static Dictionary<Object, Object> convertNetworkInterfaceDTOToProperties(final NetworkInterfaceDTO networkInterfaceDTO) {
		// Hashtable rejects null values, so in static mode the IP, gateway and mask must be
		// non-null or put throws NullPointerException.
		Dictionary<Object, Object> properties = new Hashtable<Object, Object>();
		String alternateDnsProperty;
		
		if (networkInterfaceDTO.isIpAutoConfiguration()) {
			properties.put("DHCP_mode", DHCP_AUTO);
		} else {
			properties.put("DHCP_mode", DHCP_STATIC);
			properties.put("IP", networkInterfaceDTO.getIpAddress());
			properties.put("Gateway", networkInterfaceDTO.getDefaultGateway());
			properties.put("SubnetMask", networkInterfaceDTO.getSubnetMask());
		}
		
		// The user-defined list is written under "DNSServers". Neither the dnsServer field nor the
		// DNS auto flag is written.
		alternateDnsProperty = networkInterfaceDTO.getAlternateDns();
		// Null and empty both become "", so the "DNSServers" key is always present.
		alternateDnsProperty = (null != alternateDnsProperty && !alternateDnsProperty.isEmpty()) ? alternateDnsProperty : "";
		properties.put("DNSServers", alternateDnsProperty);
				
		return properties;
	}

	/**
	 * Convert a network interface to a network DTO Object.
	 * 
	 * @param offlineNetworkInterface the offline network interface
	 * @return the network interface dto
	 */
	public static NetworkInterfaceDTO convertNetworkInterfaceToNetworkInterfaceDTO(final NetworkInterface offlineNetworkInterface) {
		// The address fields are copied only for static IP, and the user DNS only when DNS is
		// manual. The dnsServer field is never filled here.
		NetworkInterfaceDTO networkInterfaceDTO = new NetworkInterfaceDTO();
		
		networkInterfaceDTO.setName(offlineNetworkInterface.getName());
		networkInterfaceDTO.setServerMACAddress(offlineNetworkInterface.getServerMACAddress());
		networkInterfaceDTO.setIpAutoConfiguration(offlineNetworkInterface.isIpAutoConfiguration());
		
		if (!networkInterfaceDTO.isIpAutoConfiguration()) {
			networkInterfaceDTO.setIpAddress(offlineNetworkInterface.getIpAddress());
			networkInterfaceDTO.setSubnetMask(offlineNetworkInterface.getSubnetMask());
			networkInterfaceDTO.setDefaultGateway(offlineNetworkInterface.getDefaultGateway());
		}
		
		networkInterfaceDTO.setDnsAutoConfiguration(offlineNetworkInterface.isDnsAutoConfiguration());
		if (!networkInterfaceDTO.isDnsAutoConfiguration()) {
			networkInterfaceDTO.setAlternateDns(offlineNetworkInterface.getUserDns());
		}
		
		return networkInterfaceDTO;
	}
	
	/**
	 * Method allowing to convert a network interface DTO to an offline network interface object.
	 * @param networkInterfaceDTO the network interface dto
	 * @return the network interface
	 */
	public static NetworkInterface convertNetworkInterfaceDTOToNetworkInterface(final NetworkInterfaceDTO networkInterfaceDTO) {
		NetworkInterface networkInterface = new NetworkInterface();
		networkInterface.setName(networkInterfaceDTO.getName());
		networkInterface.setIpAutoConfiguration(networkInterfaceDTO.isIpAutoConfiguration());
		if (!networkInterface.isIpAutoConfiguration()) {
			networkInterface.setIpAddress(networkInterfaceDTO.getIpAddress());
			networkInterface.setSubnetMask(networkInterfaceDTO.getSubnetMask());
			networkInterface.setDefaultGateway(networkInterfaceDTO.getDefaultGateway());
		}
		networkInterface.setDnsAutoConfiguration(networkInterfaceDTO.isDnsAutoConfiguration());
		// The user DNS is set only when DNS is manual and the joined list is non-empty; otherwise
		// it is left unset.
		if (!networkInterface.isDnsAutoConfiguration() && (null != networkInterfaceDTO.getAlternateDns()) && !networkInterfaceDTO.getAlternateDns().isEmpty()) {
			networkInterface.setUserDns(networkInterfaceDTO.getAlternateDns());
		}
		
		return networkInterface;
	}
	
}
