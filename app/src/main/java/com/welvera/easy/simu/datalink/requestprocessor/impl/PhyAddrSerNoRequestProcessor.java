/*
 * Answers frames that address a product by serial number. APCI 988 reads are answered with APCI
 * 989 carrying the request data extended by four zero bytes. APCI 990 writes set the individual
 * address of the product whose serial number leads the data, then get the default response. Any
 * other APCI is logged and yields an empty collection.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Simulates physical, individual address-serial number read and write frames.
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class PhyAddrSerNoRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {

		final Collection<L_Data_cEMI> responses = new ArrayList<>();
		SimulatedProduct product = null;
		final byte[] dataLong = lDataCemi.getDataLong();

		switch (lDataCemi.getAPCI()) {
		case 988:
			product = simulatedProductDAO.findBySerialNumber(getSerialNumber(dataLong));
			// Arrays.copyOf pads with zeros, so a 6-byte request yields 10 bytes of response data
			// whose last four are zero.
			responses.add(getResponse(product, 989, Arrays.copyOf(dataLong, dataLong.length + 4)));
			break;
		case 990:
			product = simulatedProductDAO.findBySerialNumber(getSerialNumber(dataLong));
			writeIndividualAddress(product, dataLong);
			responses.add(defaultResponse());
			break;
		default:
			logNotProcessed();
		}

		return responses;
	}

	private SerialNumber getSerialNumber(byte[] dataLong) {
		return new SerialNumber(Arrays.copyOf(dataLong, 6));
	}

	private void writeIndividualAddress(SimulatedProduct product, byte[] dataLong) {

		if (product != null) {
			// Bytes 6 and 7 follow the six serial number bytes and hold the new address; the
			// changed product is then passed to update.
			product.setIndividualAddress(new IndividualAddress(Arrays.copyOfRange(dataLong, 6, 8)));
			update(product);
		}

	}
}
