package com.welvera.knxng.network.rest.core.services;

import com.welvera.knxng.network.rest.core.dto.NetworkInterfaceDTO;
import com.welvera.knxng.network.rest.core.exception.NetworkRestApiException;

import java.util.List;

/**
 * The Interface NetworkRestService.
 * Interface representing the network REST API service.
 * It provides the high level methods to access / update the network initialization.
 *
 */
public interface NetworkRestService {

	/**
	 * Method allowing to retrieve current OS gateway server's network configuration.
	 * 
	 * @return the network interfaces
	 * @throws NetworkRestApiException
	 *             problem with requesting the list of network
	 */
	public List<NetworkInterfaceDTO> getNetworkInterfaces() throws NetworkRestApiException;

	/**
	 * Update network interfaces.
	 *
	 * @param networkInterfaces the network interfaces
	 * @exception NetworkRestApiException the network rest api exception
	 */
	public void updateNetworkInterfaces(List<NetworkInterfaceDTO> networkInterfaces)
			throws NetworkRestApiException;

}
