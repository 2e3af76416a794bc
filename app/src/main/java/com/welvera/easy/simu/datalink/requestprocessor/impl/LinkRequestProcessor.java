/*
 * Serves link reads (APCI 997) and link writes (APCI 999) on object 0 of the product found at the
 * frame's destination individual address. Both reply through getResponse with APCI 998. readLink
 * answers with the first request byte, a status byte and the matching group addresses. writeLink
 * adds or removes one two-byte group address, saves it through update and echoes the request with
 * its second byte set to 0x11.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class processes the link requests.
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class LinkRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		SimulatedProduct product = null;
		byte[] dataLong = lDataCemi.getDataLong();
		switch (lDataCemi.getAPCI()) {
		case 997: // link read
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			responses.add(getResponse(product, 998, readLink(product,
					dataLong)));
			break;
		case 999: // link write
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			responses.add(getResponse(product, 998, writeLink(product, dataLong)));
			break;
		default:
			logNotProcessed();
			break;
		}
		return responses;
	}

	/**
	 * read link.
	 * 
	 * @param product
	 *            - the Simulated product.
	 * @param dataLong
	 *            - the data received.
	 * @return - the link response.
	 */
	private byte[] readLink(SimulatedProduct product, byte[] dataLong) {
		if (product == null) {
			return new byte[0];
		}
		// The raw signed bytes are passed on, with the second one less one, so a second byte of
		// 0x03 passes 2.
		Collection<GroupAddress> groupAddresses = product.getGroupAddresses(0, dataLong[0], dataLong[1] - 1);
		// The buffer holds the first byte, a status byte and two bytes per address. If any address
		// gives more than two bytes, put throws BufferOverflowException.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2 + groupAddresses.size() * 2);
		byteBuffer.put(dataLong[0]);
		if (!CollectionUtils.isNullOrEmpty(groupAddresses)) {
			// The & binds before the |, so the low nibble is kept and the high nibble becomes 1.
			// For example, 0x03 becomes 0x13.
			byteBuffer.put((byte) (0x10 | dataLong[1] & 0xF));
			for (GroupAddress groupAddress : groupAddresses) {
				byteBuffer.put(groupAddress.getBytes());
			}
		} else {
			// With no addresses, the reply is just the two request bytes unchanged.
			byteBuffer.put(dataLong[1]);
		}
		return byteBuffer.array();
	}

	/**
	 * write link.
	 * 
	 * @param product
	 *            - the Simulated product.
	 * @param dataLong
	 *            - the data received.
	 * @return - the response.
	 */
	private byte[] writeLink(SimulatedProduct product, byte[] dataLong) {
		if (product != null) {
			// Bit 1 of the second byte chooses the action: 0x02 or 0x03 deletes, while 0x00 or
			// 0x01 adds. Bytes 2 and 3 are the group address, and byte 0, unsigned, is the second
			// argument.
			if ((dataLong[1] & 0x02) != 0) { // delete the address from the
				// table
				product.removeGroupAddress(0, unsign(dataLong[0]),
						new GroupAddress(Arrays.copyOfRange(dataLong, 2, 4)));
			} else { // add the address to the table
				product.addGroupAddress(0, unsign(dataLong[0]),
						new GroupAddress(Arrays.copyOfRange(dataLong, 2, 4)));
			}
			update(product);
		}
		// This writes into the array passed in and runs even for a null product, though
		// getResponse then returns a bare frame.
		dataLong[1] = (byte) 0x11;
		return dataLong;
	}
}
