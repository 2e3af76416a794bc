/*
 * Answers device descriptor reads (APCI 768). process finds the simulated product by the frame's
 * destination individual address, and the short data picks the descriptor: 0 gives the fixed DD0
 * bytes and 2 gives the product's DD2 string bytes. Both are wrapped by getResponse with APCI 832.
 * Any other APCI yields an empty collection.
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
 * This class returns all device-based requests.
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class DeviceRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	/**
	 * The DD0.
	 */
	protected static final byte[] DEFAULT_DD0 = new byte[] { 0x07, 0x01 };

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		SimulatedProduct product = null;
		switch (lDataCemi.getAPCI()) {
		case 768: // device descriptor read
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			// Other descriptor numbers add no response. For example, short data 1 leaves the
			// collection empty even though the APCI matched.
			if (lDataCemi.getDataShort() == 0x0) {
				responses.add(getResponse(product, 832, getDD0()));
			} else if (lDataCemi.getDataShort() == 0x2) {
				responses.add(getResponse(product, 832, getDD2(product)));
			}
			break;

		default:
			logNotProcessed();
			break;
		}
		return responses;
	}

	private byte[] getDD0() {
		// Returns the shared static array itself, so every DD0 response carries the same two
		// bytes, 0x07 0x01.
		return DEFAULT_DD0;
	}

	private byte[] getDD2(SimulatedProduct product) {
		// A null product yields empty data, and getResponse also returns a bare frame when the
		// product is null.
		if (product != null) {
			return product.getDd2().getBytes();
		}
		return new byte[0];
	}

}
