/*
 * Reads product serial numbers over KNX through the bound communicator and turns communication
 * failures into SerialNumberReaderException with an unknown-error code. The single read takes a
 * property of object 0 and keeps a six-byte slice of the reply. The plural form leaves the whole
 * exchange to the communicator.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DiscoveryErrorCode;
import com.welvera.easy.address.exception.SerialNumberReaderException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.relearning.ProductSNReaderService;

import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class ProductSNReaderServiceImpl implements ProductSNReaderService {
	@Reference
	KnxCommunicator communicator;

	public SerialNumber readProductSerialNumber(IndividualAddress addr) throws SerialNumberReaderException {
		SerialNumber serialNumber = null;
		byte[] serialNumberAsByteArray = null;
		try {
			serialNumberAsByteArray = communicator.propertyRead(addr, 0, 0x0B, 1, 1); // get serial number
			// Bytes 4 through 9 of the reply, six bytes in all, form the serial number; the
			// leading four bytes are not part of it.
			serialNumber = new SerialNumber(Arrays.copyOfRange(serialNumberAsByteArray, 4, 10));
		} catch (KnxCommunicatorException e) {
			throw new SerialNumberReaderException("Error while reading serial number from : " + addr.toString(), DiscoveryErrorCode.UNKNOWN_ERROR, e);
		}
		return serialNumber;
	}

	public Collection<SerialNumber> readProductSerialNumbers(IndividualAddress addr) throws SerialNumberReaderException {
		try {
			// The communicator's collection is returned as is; only its exception type is
			// translated.
			return communicator.readProductSerialNumbers(addr);
		} catch (KnxCommunicatorException e) {
			throw new SerialNumberReaderException("Error while reading serial numbers from : " + addr.toString(), DiscoveryErrorCode.UNKNOWN_ERROR, e);
		}
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Clears the reference only if it still holds this exact instance, so a replaced communicator
	 * is kept.
	 */
	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

}
