package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts the value of a signed parameter between its product form (the bits of the parameter
 * in the product memory, two's complement over the parameter size) and its TXA form (the decimal
 * value shown and stored by the program). ParameterValuesConvertorFactory gives one for the
 * catalog parameters that need it.
 */
public class ParameterValuesConvertor {

	/** Size of the parameter in bits. */
	private final int size;

	/**
	 * @param size
	 *            the size of the parameter in bits, at least 1
	 */
	public ParameterValuesConvertor(int size) {
		this.size = size;
	}

	/**
	 * Reads the product bytes (big endian, any leading sign byte included) as a signed value of
	 * the parameter size: 0xFF on 8 bits gives -1, 0x7F gives 127.
	 *
	 * @param productValue
	 *            the bytes of the value in the product
	 * @return the TXA value
	 * @throws ParameterConversionException
	 *             when there is no value to convert
	 */
	public BigDecimal convertValueForTXA(byte[] productValue) throws ParameterConversionException {
		if (productValue == null || productValue.length == 0) {
			throw new ParameterConversionException("No value to convert for a parameter of " + size + " bits");
		}
		BigInteger raw = new BigInteger(1, productValue).and(mask());
		if (raw.testBit(size - 1)) {
			raw = raw.subtract(BigInteger.ONE.shiftLeft(size));
		}
		return new BigDecimal(raw);
	}

	/**
	 * Writes the TXA value as the two's complement bits of the parameter size, on the smallest
	 * number of bytes that hold them: -1 on 8 bits gives {0xFF}, -2 on 16 bits gives {0xFF, 0xFE}.
	 * A fraction is dropped; a value out of the range is cut to the parameter size.
	 *
	 * @param txaValue
	 *            the TXA value
	 * @return the bytes of the value in the product
	 */
	public byte[] convertValueForProduct(BigDecimal txaValue) {
		BigInteger bits = (txaValue == null ? BigInteger.ZERO : txaValue.toBigInteger()).and(mask());
		int length = (size + 7) / 8;
		byte[] result = new byte[length];
		byte[] raw = bits.toByteArray();
		// toByteArray may add a leading sign byte or give fewer bytes than the size needs.
		int copied = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - copied, result, length - copied, copied);
		return result;
	}

	private BigInteger mask() {
		return BigInteger.ONE.shiftLeft(size).subtract(BigInteger.ONE);
	}

	public int getSize() {
		return size;
	}
}
