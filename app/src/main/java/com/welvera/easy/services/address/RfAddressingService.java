package com.welvera.easy.services.address;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;

/**
 * RF addressing steps. Per the method docs, configureCouplerStart opens coupler addressing and
 * configureCouplerEnd closes it, with the individual address and DoA writes happening in between.
 * Each write has a matching check taking the same serial number and address, and
 * configureCouplerEnd takes no coupler argument.
 */
public interface RfAddressingService {
	/**
	 * Configuration of coupler mode (Start Addressing)
	 * 
	 * @param couplerSerialNumber
	 * @throws RfException
	 */
	void configureCouplerStart(SerialNumber couplerSerialNumber) throws RfException;

	/**
	 * Address allocation
	 * 
	 * @param serialNumber
	 * @param individualAddress
	 * @throws RfException
	 */
	void writeIndividualAddress(SerialNumber serialNumber, IndividualAddress individualAddress)
			throws RfException;

	/**
	 * Address allocation check
	 * 
	 * @param serialNumber
	 * @param individualAddress
	 * @return
	 * @throws RfException
	 */
	boolean checkIndividualAddress(SerialNumber serialNumber, IndividualAddress individualAddress)
			throws RfException;

	/**
	 * DoA allocation
	 * 
	 * @param serialNumber
	 * @param domainAddress
	 * @throws RfException
	 */
	void writeDoA(SerialNumber serialNumber, IndividualAddress domainAddress) throws RfException;

	/**
	 * DoA allocation check
	 * 
	 * @param serialNumber
	 * @param domainAddress
	 * @return
	 * @throws RfException
	 */
	boolean checkDoA(SerialNumber serialNumber, IndividualAddress domainAddress)
			throws RfException;

	/**
	 * Configuration of coupler mode (End Addressing)
	 * 
	 * @throws RfException
	 */
	void configureCouplerEnd() throws RfException;

	/**
	 * Set device as RF device
	 * 
	 * @throws RfException
	 */
	void setRfProductConfigType(IndividualAddress coupler) throws RfException;

	/**
	 * Get the serial number of the device with given IA
	 * 
	 * @param individualAddress
	 * @throws RfException
	 */
	SerialNumber readSerialNumber(IndividualAddress individualAddress) throws RfException;
}
