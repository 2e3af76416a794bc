package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.TranslationModeEnum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the data of the function property command (object 2, property 62) that writes or removes
 * a translation between an RF group address and a TP group address in the coupler.
 * <p>
 * 12 big-endian bytes, laid out like the link commands: the translation mode, a flag byte (0x01
 * when the translation uses the coupler serial number, i.e. goes from TP to RF), the serial number
 * (6 bytes), the RF group address, the TP group address. Parts not given are zero, e.g. for
 * DELETE_ALL_RF_TRANSLATIONS only the mode is set.
 */
public class TranslationDataBuilder {

	private static final int DATA_LENGTH = 12;

	private static final int SERIAL_NUMBER_LENGTH = 6;

	private static final byte USE_COUPLER_SN_FLAG = 0x01;

	private TranslationModeEnum translationMode;

	private SerialNumber serialNumber;

	private ExtendedGroupAddress rfAddress;

	private GroupAddress tpAddress;

	private boolean useCouplerSN = false;

	public TranslationDataBuilder withTranslationMode(TranslationModeEnum translationMode) {
		this.translationMode = translationMode;
		return this;
	}

	public TranslationDataBuilder withSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	public TranslationDataBuilder withRfAddress(ExtendedGroupAddress rfAddress) {
		this.rfAddress = rfAddress;
		return this;
	}

	public TranslationDataBuilder withTpAddress(GroupAddress tpAddress) {
		this.tpAddress = tpAddress;
		return this;
	}

	public TranslationDataBuilder withUseCouplerSN(boolean useCouplerSN) {
		this.useCouplerSN = useCouplerSN;
		return this;
	}

	public byte[] build() {
		ByteBuffer data = ByteBuffer.allocate(DATA_LENGTH);
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(translationMode == null ? 0 : translationMode.getValue());
		data.put(useCouplerSN ? USE_COUPLER_SN_FLAG : 0);
		if (serialNumber != null && serialNumber.getBytes() != null) {
			// exactly 6 bytes, shorter serial numbers padded with zeros
			byte[] sn = new byte[SERIAL_NUMBER_LENGTH];
			System.arraycopy(serialNumber.getBytes(), 0, sn, 0, Math.min(SERIAL_NUMBER_LENGTH, serialNumber.getBytes().length));
			data.put(sn);
		} else {
			data.put(new byte[SERIAL_NUMBER_LENGTH]);
		}
		data.putShort(rfAddress == null ? 0 : (short) rfAddress.getAddress());
		data.putShort(tpAddress == null ? 0 : (short) tpAddress.getAddress());
		return data.array();
	}
}
