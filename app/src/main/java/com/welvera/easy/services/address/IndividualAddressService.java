/*
 * Individual address operations, either keyed by serial number or done in program mode, plus
 * availability checks. Every read, write and check call can throw AddressingException.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.common.SerialNumber;

import java.util.Collection;

public interface IndividualAddressService {
	boolean checkAddress(SerialNumber sn, IndividualAddress ia) throws AddressingException;

	/**
	 * 
	 * @param ia
	 * @return true if the address is available
	 */
	boolean isAddressAvailable(IndividualAddress ia);

	IndividualAddress read(SerialNumber sn) throws AddressingException;

	void writeAddress(SerialNumber sn, IndividualAddress ia) throws AddressingException;

	void writeAddressProgMode(IndividualAddress ia) throws AddressingException;

	Collection<IndividualAddress> readAddressesProgMode() throws AddressingException;

	/**
	 * Asynchronous form of isAddressAvailable. It returns nothing, so the answer cannot come back
	 * through this call.
	 */
	void isAddressAvailableAsync(IndividualAddress ia);
}
