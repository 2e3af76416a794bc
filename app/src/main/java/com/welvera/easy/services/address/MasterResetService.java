/*
 * Reset and restart operations on products, identified by individual address, serial number or
 * commercial code. A DoaResponse obtained with a pin code through getDoARecord is the input that
 * sendResetToFactoryRequest takes. checkProductReset returns an address for a serial number.
 * Unknown RF products have their own reset call plus a separate wrap-up call. Nearly every
 * operation can throw MasterResetException; only the property getters and readProductInformation
 * differ.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;

import java.util.Map;

public interface MasterResetService {

	void factoryReset(final IndividualAddress ia, final SerialNumber serialNumber,
			final Integer commercialCode) throws MasterResetException;

	/**
	 * A null timeout is allowed by the boxed type. The constants class offers a 20000 ms default.
	 */
	void restart(final IndividualAddress ia, Integer restartTimeOutTime, final SerialNumber serialNumber)
			throws MasterResetException;

	/**
	 * Performing master reset of all the unknown products through RF medium Must
	 * have DD2 available in order to reset the device
	 */
	void factoryResetUnknownProducts() throws MasterResetException;

	String getProfileProperty();

	String getMediaTypeProperty();

	Map<String, Object> readProductInformation() throws RfException;

	DoaResponse getDoARecord(byte[] pinCode, IndividualAddress ia, SerialNumber sNumber)
			throws MasterResetException;

	void sendResetToFactoryRequest(DoaResponse dr) throws MasterResetException;

	IndividualAddress checkProductReset(SerialNumber sNumber) throws MasterResetException;

	void wrapUpRfResetUnknownProducts() throws MasterResetException;
}
