package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data of the coupler's domain addressing (DoA) properties: the command written to property 0x46
 * and the 14-byte records read back from property 0x47.
 * <p>
 * Command: the command byte, a zero byte, the serial number (6 bytes), the individual address (2
 * bytes). Record: the individual address (2 bytes), the serial number (6 bytes), the domain
 * address (6 bytes).
 */
public final class TR131DoAUtils {

	private static final int COMMAND_LENGTH = 10;

	private TR131DoAUtils() {
	}

	public static byte[] createDataForDoACommand(byte command, SerialNumber serialNumber,
			IndividualAddress individualAddress) {
		ByteBuffer data = ByteBuffer.allocate(COMMAND_LENGTH);
		data.put(command);
		data.put((byte) 0);
		data.put(serialNumber.getBytes());
		data.put(individualAddress.getBytes());
		return data.array();
	}

	public static DoaResponse parseDoAResponse(byte[] record) {
		return new DoaResponse(new IndividualAddress(Arrays.copyOfRange(record, 0, 2)),
				new SerialNumber(Arrays.copyOfRange(record, 2, 8)), Arrays.copyOfRange(record, 8, 14));
	}
}
