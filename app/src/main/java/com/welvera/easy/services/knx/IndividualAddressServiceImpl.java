/*
 * Reads, writes and probes KNX individual addresses through the injected communicator, and turns
 * its failures into AddressingException codes. Addresses can be read or written by serial number,
 * or without one for products in programming mode. A serial-number write is checked by reading the
 * address back. Availability is probed by reading DD0 at the address with a 500 ms timeout: an
 * answer means the address is taken and an error means it is free. The result is given either as a
 * return value or as an event posted through EventAdmin.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.IndividualAddressService;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link IndividualAddressService} that wraps the {@link KnxCommunicator} behind the service.
 * 
 */
@Component
@Service
public class IndividualAddressServiceImpl implements IndividualAddressService {

	private static final String ERROR_WHILE_WRITING_THE_ADDRESS = "Error while writing the address : ";
	
	@Reference
	KnxCommunicator communicator;
	
	@Reference
	EventAdmin eventAdmin ;

	Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public boolean checkAddress(SerialNumber sn, IndividualAddress address) throws AddressingException {
		IndividualAddress readAddress = read(sn);
		// Compares by equals with the address the product reports for this serial number. A read
		// failure propagates as AddressingException rather than returning false.
		return readAddress.equals(address);
	}

	@Override
	public boolean isAddressAvailable(IndividualAddress individualAddress) {
		boolean isAvailable = true;
		try {
			// Any answer, whatever its content, marks the address as in use. Only a communicator
			// exception, such as no reply within 500 ms, leaves it available.
			communicator.readDD0(individualAddress, 500L);
			isAvailable = false;
		} catch (KnxCommunicatorException e) {
			logger.debug("Address not answering address : " + individualAddress, e);
		}

		return isAvailable;
	}
	
	public void isAddressAvailableAsync(IndividualAddress individualAddress) {
		// Starts as false and becomes true only in the catch, giving the same outcome as the
		// synchronous check.
		boolean isAvailable = false;
		try {
			communicator.readDD0(individualAddress, 500L);
		} catch (KnxCommunicatorException e) {
			logger.debug("Address not answering address : " + individualAddress, e);
			isAvailable = true ;
		}
		
		Map<String,Object> properties = new HashMap<String,Object>() ;
		properties.put("AddressAvailable", isAvailable) ;
		properties.put("IndividualAddress", individualAddress) ;
		
		// postEvent delivers asynchronously, so handlers on this topic get the result after the
		// method returns. The event carries the AddressAvailable flag and the probed address.
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/AddressEvent/AVAILABLE", properties));
	}

	@Override
	public IndividualAddress read(SerialNumber sn) throws AddressingException {

		IndividualAddress address = null;
		try {

			address = communicator.individualAddressSerialNumberRead(sn);

		} catch (KnxCommunicatorException e) {

			throw new AddressingException("Error while reading the sn : " + sn, e,
					AddressingExceptionCode.MEDIA_ERROR);
		}
		return address;
	}

	@Override
	public void writeAddress(SerialNumber sn, IndividualAddress address) throws AddressingException {

		try {
			communicator.individualAddressSerialNumberWrite(sn, address);
			// Gives the product 100 ms before the address is read back by serial number.
			Thread.sleep(100);
			IndividualAddress readAddress = read(sn);

			// A mismatch is thrown as a KnxCommunicatorException inside the same try. It is caught
			// below and reaches callers as an AddressingException with MEDIA_ERROR, the same as a
			// transport failure.
			if (!readAddress.equals(address)) {
				throw new KnxCommunicatorException("Individual address " + address
						+ " can't be set in the product sn:" + sn, KnxCommunicationExceptionCode.ERROR_PRODUCT);
			}

		} catch (KnxCommunicatorException | InterruptedException e) {
			throw new AddressingException(ERROR_WHILE_WRITING_THE_ADDRESS + address.toString(), e,
					AddressingExceptionCode.MEDIA_ERROR);
		}
	}

	@Override
	public void writeAddressProgMode(IndividualAddress address) throws AddressingException {
		try {
			communicator.individualAddressWrite(address);
		} catch (KnxCommunicatorException e) {

			throw new AddressingException(ERROR_WHILE_WRITING_THE_ADDRESS + address.toString(), e,
					AddressingExceptionCode.MEDIA_ERROR);
		}

	}

	@Override
	public Collection<IndividualAddress> readAddressesProgMode() throws AddressingException {
		Collection<IndividualAddress> address = null;
		try {
			// Returns what the communicator reports for products in programming mode. Failures use
			// UNKNOWN_ERROR, unlike the MEDIA_ERROR used by the other methods.
			address = communicator.individualAddressesRead();
		} catch (KnxCommunicatorException e) {
			throw new AddressingException("Error while reading the address of product in Prog Mode", e,
					AddressingExceptionCode.UNKNOWN_ERROR);
		}

		return address;
	}

	protected void bindCommunicator(KnxCommunicator communicator){
		this.communicator = communicator;
	}
	
	protected void unbindCommunicator(KnxCommunicator communicator){
		if(this.communicator == communicator){
			this.communicator = null ;
		}
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin){
		this.eventAdmin = eventAdmin;
	}
	
	protected void unbindEventAdmin(EventAdmin admin){
		// Clears the field only when the unbound EventAdmin is the one held.
		if(eventAdmin == admin){
			eventAdmin = null ;
		}
	}

}
