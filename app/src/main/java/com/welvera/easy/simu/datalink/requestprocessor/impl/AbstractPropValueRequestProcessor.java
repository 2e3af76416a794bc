package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Group value and the property value services are quite alike.
 * 
 * 
 */
public abstract class AbstractPropValueRequestProcessor extends AbstractDataCemiRequestProcessor {

	/**
	 * Reads properties.
	 * 
	 * @param product
	 *            - the Simulated product on which we read properties.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the response.
	 */
	protected byte[] readProperties(SimulatedProduct product, byte[] dataLong) {
		if (product != null) {
			ByteBuffer buffer = null;
			// The high nibble of byte 2 is the count. The low nibble plus byte 3 form a 12-bit
			// start index: bytes 0x31 0x05 give count 3 and start 0x105 = 261. dataLong needs at
			// least 4 bytes.
			int count = unsign(dataLong[2]) >> 4;
			int startIndex = (unsign(dataLong[2]) & 0xF) << 8 | unsign(dataLong[3]);
			List<byte[]> propertyList = product.getProperty(unsign(dataLong[0]), unsign(dataLong[1]), count, startIndex);
			if (!CollectionUtils.isNullOrEmpty(propertyList)) {
				// Every returned property is taken to have the first one's length, and the buffer
				// is sized from it.
				int propertyLength = propertyList.iterator().next().length;
				buffer = ByteBuffer.allocate(dataLong.length + (propertyList.size() * propertyLength));
				buffer.put(dataLong);
				for (byte[] property : propertyList) {
					buffer.put(property);
				}
			} else {
				// When no property is found, the request is echoed followed by one zero byte.
				buffer = ByteBuffer.allocate(dataLong.length + 1);
				buffer.put(dataLong);
				buffer.put((byte) 0);
			}
			return buffer.array();
		}
		// A null product gives an empty array, not an echo.
		return new byte[0];
	}

	/**
	 * Write properties.
	 * 
	 * @param product
	 *            - the Simulated product on which we write properties.
	 * @param dataLong
	 *            - the data long array.
	 * @return - the response.
	 */
	protected byte[] writeProperties(SimulatedProduct product, byte[] dataLong) {
		if (product != null) {
			int count = unsign(dataLong[2]) >> 4;
			int startIndex = (unsign(dataLong[2]) & 0xF) << 8 | unsign(dataLong[3]);
			List<byte[]> propertyList = getPropertyList(dataLong, count);
			product.addProperty(unsign(dataLong[0]), unsign(dataLong[1]), startIndex, propertyList);
			update(product);
		}
		// The request bytes themselves are the response.
		return dataLong;
	}

	/**
	 * Get the property list.
	 * 
	 * @param dataLong
	 *            - the response data long.
	 * @param count
	 *            - the number of object to read.
	 * @return - the list of property.
	 */
	private List<byte[]> getPropertyList(byte[] dataLong, int count) {
		List<byte[]> propertyList = new ArrayList<byte[]>();
		byte[] properties = Arrays.copyOfRange(dataLong, 4, dataLong.length);
		// The payload after the 4 header bytes is split evenly into count pieces and any remainder
		// is dropped. For example, 10 bytes with count 3 gives three 3-byte pieces. A count of 0
		// throws ArithmeticException.
		int propertySize = properties.length / count;
		for (int propCount = 0; propCount < count; propCount++) {
			propertyList.add(Arrays.copyOfRange(properties, propCount * propertySize, (propCount + 1) * propertySize));
		}
		return propertyList;
	}

}
