package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.TranslationModeEnum;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.Translation;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class processes all the Functional propertie services. There are a lot, and at the moment, we do only group
 * address services.
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class FuncPropRequestProcessor extends AbstractDataCemiRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		SimulatedProduct product = null;
		byte[] dataLong = lDataCemi.getDataLong();
		switch (lDataCemi.getAPCI()) {
		case 711: // function property command
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			// For a byte 1 that writeFuncPropCommand does not handle, the payload passed here is
			// null.
			responses.add(getResponse(product, 713, writeFuncPropCommand(product,
					dataLong)));
			break;
		case 712: // function property state read
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));
			// With a null product, or an unhandled sub-command or length, the payload is null.
			responses.add(getResponse(product, 713, readFuncPropCommand(product,
					dataLong)));
			break;
		default:
			logNotProcessed();
			break;
		}
		return responses;
	}

	/**
	 * Write the functional data command.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the command.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the response.
	 */
	private byte[] writeFuncPropCommand(SimulatedProduct product, byte[] dataLong) {
		byte[] response = null;
		// Byte 1 selects the sub-command and byte 0 is the object index.
		switch (unsign(dataLong[1])) {
		case 0x3E: // Write group translation table
			writeOrRemoveTranslation(product, dataLong);
			// The response is the request array itself. Byte 2 may only be zeroed after
			// writeOrRemoveTranslation has read the mode from it, and zeroing it also alters the
			// caller's data.
			response = dataLong;
			response[2] = 0;
			break;
		case 0x3F: // Write group address links/configuration
			writeOrRemoveLink(product, dataLong);
			// This is a copy, so the request keeps its mode. Only the first three bytes are
			// echoed, with byte 2 set to 0.
			response = Arrays.copyOf(dataLong, 3);
			response[2] = 0;
			break;
		default:
			logNotProcessed();
			break;
		}
		return response;
	}

	/**
	 * Write or remove the group association.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the action.
	 * @param dataLong
	 *            - the data long array.
	 */
	private void writeOrRemoveTranslation(SimulatedProduct product, byte[] dataLong) {
		if (product != null) {
			int objectIndex = unsign(dataLong[0]);

			// Byte 2 is the mode. Bytes 4..13 hold the 10-byte translation, always stored under
			// datapoint 0. update runs even when the mode matches none of the values.
			if (dataLong[2] == TranslationModeEnum.SET_RF_TRANSLATION.getValue()) {
				product.addGroupAddress(objectIndex, 0, new Translation(Arrays.copyOfRange(dataLong, 4, 14)));
			} else if (dataLong[2] == TranslationModeEnum.DELETE_RF_TRANSLATION.getValue()) {
				product.removeGroupAddress(objectIndex, 0, new Translation(Arrays.copyOfRange(dataLong, 4, 14)));
			} else if (dataLong[2] == TranslationModeEnum.DELETE_ALL_RF_TRANSLATIONS.getValue()) {
				product.removeAllGroupAddresses();
			}
			update(product);
		}
	}

	/**
	 * Write of remove the group link.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the action.
	 * @param dataLong
	 *            - the data long array.
	 */
	private void writeOrRemoveLink(SimulatedProduct product, byte[] dataLong) {
		if (product != null) {
			int objectIndex = unsign(dataLong[0]);
			// Bytes 12 and 13 give the datapoint number, so dataLong needs at least 14 bytes.
			int datapointNumber = dataLong[12] << 8 | unsign(dataLong[13]);
			// Modes 4 and 5 add and 6 and 7 remove a group address from bytes 10..11. Mode 0 adds
			// and mode 1 removes an extended address from bytes 4..11. Other modes change nothing,
			// but update still runs.
			if (dataLong[2] == 0x04 || dataLong[2] == 0x05) {
				product.addGroupAddress(objectIndex, datapointNumber, new GroupAddress(Arrays.copyOfRange(dataLong, 10,
						12)));
			} else if (dataLong[2] == 0x06 || dataLong[2] == 0x07) {
				product.removeGroupAddress(objectIndex, datapointNumber, new GroupAddress(Arrays.copyOfRange(dataLong,
						10, 12)));
			} else if (dataLong[2] == 0x00) {
				product.addGroupAddress(objectIndex, datapointNumber, new ExtendedGroupAddress(Arrays.copyOfRange(
						dataLong, 4, 12)));
			} else if (dataLong[2] == 0x01) {
				product.removeGroupAddress(objectIndex, datapointNumber, new ExtendedGroupAddress(Arrays.copyOfRange(
						dataLong, 4, 12)));
			}
			update(product);
		}
	}

	/**
	 * Read the functional data command.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the command.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the response.
	 */
	private byte[] readFuncPropCommand(SimulatedProduct product, byte[] dataLong) {
		byte[] response = null;
		if (product != null) {
			switch (unsign(dataLong[1])) {
			case 0x3E: // read group translation
				response = readTranslation(product, dataLong);
				break;
			case 0x3F: // Read group address links/configuration
				// The length picks the read. 6 bytes reads by bytes 3..5, 4 bytes reads by byte 3,
				// and any other length leaves the response null.
				if (dataLong.length == 6) {
					response = readGroupAddress(product, dataLong);
				} else if (dataLong.length == 4) {
					response = readGroupAddressRfSec(product, dataLong);
				}
				break;
			default:
				logNotProcessed();
				break;
			}
		}
		return response;
	}

	/**
	 * Read the group address.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the action.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the byte response array.
	 */
	private byte[] readGroupAddress(SimulatedProduct product, byte[] dataLong) {
		ByteBuffer buffer = null;
		// The object index comes from byte 0, the datapoint from bytes 3 and 4, and byte 5 is
		// passed as the third argument.
		GroupAddress groupAddress = product.getGroupAddress(unsign(dataLong[0]), dataLong[3] << 8 | unsign(dataLong[4]),
				unsign(dataLong[5]));
		if (groupAddress == null) {
			buffer = getNoAddressResponse(dataLong);
		} else {
			// The 14 bytes are 4 header, 6 zero link bytes, a 2-byte group address and a 2-byte
			// datapoint number.
			buffer = ByteBuffer.allocate(14);
			buffer.put(new byte[] { dataLong[0], dataLong[1], 0, 0x03 });
			buffer.put(new byte[6]); // link: 4 types + group address.
			buffer.put(groupAddress.getBytes());
			buffer.put(new byte[] { dataLong[3], dataLong[4] }); // datapoint_nr
		}
		return buffer.array();
	}

	/**
	 * Read the group address RF sec.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the action.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the byte response array.
	 */
	private byte[] readGroupAddressRfSec(SimulatedProduct product, byte[] dataLong) {
		ByteBuffer buffer = null;
		Map<Integer, ExtendedGroupAddress> groupAddress = getGroupAddress(product, unsign(dataLong[0]),
				unsign(dataLong[3]));
		if (groupAddress.isEmpty()) {
			buffer = getNoAddressResponse(dataLong);
		} else {
			// Only the first map entry is reported. When several match, the map's iteration order
			// decides which one.
			ExtendedGroupAddress extendedGroupAddress = groupAddress.values().iterator().next();
			// The 14 bytes are 4 header, an 8-byte extended address and a 2-byte datapoint number.
			buffer = ByteBuffer.allocate(14);
			buffer.put(new byte[] { dataLong[0], dataLong[1], 0, 0 });
			buffer.put(extendedGroupAddress.getBytes());
			addDatapointNumber(buffer, groupAddress);
		}
		return buffer.array();
	}

	/**
	 * Adds datapoint number.
	 * 
	 * @param buffer
	 *            - the buffer.
	 * @param groupAddress
	 *            - the group addresses keyed by datapoint number.
	 */
	private void addDatapointNumber(ByteBuffer buffer, Map<Integer, ExtendedGroupAddress> groupAddress) {
		// keySet and values iterate in the same order, so this is the key of the address just
		// written.
		Integer datapointNumber = groupAddress.keySet().iterator().next();
		// Written big-endian with bits above 16 dropped. For example, 384 gives 0x01 0x80.
		buffer.put((byte) ((datapointNumber & 0xFF00) >> 8));
		buffer.put((byte) (datapointNumber & 0xFF));
	}

	/**
	 * Read the translation for RF.
	 * 
	 * @param product
	 *            - the Simulated product on which we do the action.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the byte response array.
	 */
	private byte[] readTranslation(SimulatedProduct product, byte[] dataLong) {
		ByteBuffer buffer = null;
		// Bytes 2 and 3 are read as a signed big-endian short and divided by 8. For example, 0x00
		// 0x18 (24) gives 3.
		Map<Integer, ExtendedGroupAddress> groupAddress = getGroupAddress(product, unsign(dataLong[0]),
				ByteBuffer.wrap(Arrays.copyOfRange(dataLong, 2, 4)).getShort() / 8);
		if (groupAddress.isEmpty()) {
			buffer = getNoAddressResponse(dataLong);
		} else {
			// The cast expects entries under this object to be Translation instances, as
			// writeOrRemoveTranslation stores them. Any other ExtendedGroupAddress throws
			// ClassCastException.
			Translation extendedGroupAddress = (Translation) groupAddress.values().iterator().next();
			buffer = ByteBuffer.allocate(14);
			// The 4 header bytes plus the 10-byte translation fill all 14 bytes, and no datapoint
			// number follows.
			buffer.put(new byte[] { dataLong[0], dataLong[1], 0, 0 });
			buffer.put(extendedGroupAddress.getBytes());
		}
		return buffer.array();
	}

	private Map<Integer, ExtendedGroupAddress> getGroupAddress(SimulatedProduct product, int objectIndex, int iterator) {
		return product.getGroupAddress(objectIndex, iterator);
	}

	/**
	 * Gets a buffer to send "no data" response.
	 * 
	 * @param dataLong
	 *            - the data long array.
	 * @return - the byte buffer.
	 */
	private ByteBuffer getNoAddressResponse(byte[] dataLong) {
		// This is the not-found reply: object index, sub-command, then 0xFF in the status byte.
		ByteBuffer buffer = ByteBuffer.allocate(3);
		buffer.put(dataLong[0]);
		buffer.put(dataLong[1]);
		buffer.put((byte) 0xFF);
		return buffer;
	}
}
