package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Processes network parameter read and write requests, answering reads with the coupler serial number.
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class NetworkParameterRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {

		final Collection<L_Data_cEMI> responses = new ArrayList<>();
		SimulatedProduct product = null;

		switch (lDataCemi.getAPCI()) {
		case 986:
			product = simulatedProductDAO.findCoupler();
			responses.add(getResponse(product, 987, getDataLong(product, lDataCemi)));
			break;
		case 996:
			responses.add(defaultResponse());
			break;
		default:
			logNotProcessed();
		}

		return responses;
	}

	/**
	 * Returns, given a coupler product, the data to set in the network parameter read response.
	 * 
	 * @param coupler
	 *            the current simulated coupler
	 * @param lDataCemi
	 *            incoming network parameter read request
	 * @return returns, given a coupler product, the data to set in the network parameter read response
	 */
	private byte[] getDataLong(SimulatedProduct coupler, L_Data_cEMI lDataCemi) {

		byte[] result = new byte[0];

		if (coupler != null) {
			ByteBuffer buffer = ByteBuffer.allocate(10);

			buffer.put(Arrays.copyOf(lDataCemi.getDataLong(), 4));
			buffer.put(coupler.getSerialNumber().getBytes());

			result = buffer.array();
		}

		return result;
	}
}
