/*
 * Handles a domain address write by serial number (APCI 1006). It finds the coupler, copies six
 * bytes from the long data into property 0x52 of object 0 at start index 1, and answers with a
 * bare default frame. Any other APCI yields an empty collection.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class processes the Domain address command.
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class DomainAddressRequestProcessor extends AbstractDataCemiRequestProcessor implements
		DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		SimulatedProduct coupler = null;
		switch (lDataCemi.getAPCI()) {
		case 1006: // domain address write by serial number
			coupler = simulatedProductDAO.findCoupler();
			if (coupler != null) {
				byte[] domainAddress = new byte[SERIAL_NUMBER_LENGTH];
				// The long data must hold at least 12 bytes, or arraycopy throws. Bytes 6 to 11
				// become domainAddress[0] to [5].
				System.arraycopy(lDataCemi.getDataLong(), 6, domainAddress, 0, SERIAL_NUMBER_LENGTH);
				coupler.addProperty(0, 0x52, 1, Arrays.asList(new byte[][] { domainAddress }));
			}
			// The default frame is added whether or not a coupler was found.
			responses.add(defaultResponse());
			break;
		default:
			logNotProcessed();
			break;
		}
		return responses;
	}
}
