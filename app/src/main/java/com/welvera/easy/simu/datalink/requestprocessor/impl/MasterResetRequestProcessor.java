/*
 * Handles master reset requests (APCI 897). It finds the product at the destination individual
 * address, and masterReset resets it through the DAO by serial number and DD2. The reply has APCI
 * 929 and three zero data bytes. For an unknown address nothing is reset and a bare frame is
 * returned, and other APCIs yield an empty collection.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class processes the Master reset command.
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class MasterResetRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		SimulatedProduct product = null;
		switch (lDataCemi.getAPCI()) {
		case 897: // master reset request
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			// masterReset is evaluated as an argument, so the reset happens before the response
			// frame is built.
			responses.add(getResponse(product, 929, masterReset(product)));
			break;
		default:
			logNotProcessed();
			break;
		}
		return responses;
	}
}
