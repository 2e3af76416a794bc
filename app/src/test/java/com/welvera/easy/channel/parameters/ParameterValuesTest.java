/*
 * Tests the checks a parameter value must pass and its conversion to and from product bytes. The
 * value must be one of the catalog's listed values or fall inside its min/max byte range, and the
 * range bounds are read as unsigned or signed. Conversion uses two's complement at the parameter's
 * bit size, in both directions. The private helpers build catalog objects by setting their
 * inherited fields in instance initializers.
 */
package com.welvera.easy.channel.parameters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules by which a parameter value sent through /v1/easy/channelparameters is checked
 * against the catalog and converted between the product and the program.
 */
public class ParameterValuesTest {

	@Test
	public void listedValuesAreTheOnlyValidOnes() {
		assertTrue(ParameterValuesValidator.validate(new BigDecimal(1), Arrays.asList(value(0), value(1))));
		assertFalse(ParameterValuesValidator.validate(new BigDecimal(2), Arrays.asList(value(0), value(1))));
		// The value 1.0 is accepted against a listed 1 even though its scale differs, so the match
		// is numeric and not by BigDecimal scale.
		assertTrue(ParameterValuesValidator.validate(new BigDecimal("1.0"), Arrays.asList(value(1))));
	}

	@Test
	public void rangesKeepTheirBoundsUnsignedOrSigned() throws Exception {
		// 0001..FFFF, as the timer of the switch actuator: the top bound is 65535, not -1
		ParameterCatalog.HexValue timer = range(new byte[] { 0x00, 0x01 }, new byte[] { (byte) 0xFF, (byte) 0xFF });
		assertFalse(ParameterValuesValidator.validate(new BigDecimal(0), timer));
		assertTrue(ParameterValuesValidator.validate(new BigDecimal(1), timer));
		assertTrue(ParameterValuesValidator.validate(new BigDecimal(65535), timer));
		assertFalse(ParameterValuesValidator.validate(new BigDecimal(65536), timer));
		// A 16-bit catalog with this unsigned range is expected to get no convertor, while the
		// signed 8-bit range below does get one.
		assertNull(ParameterValuesConvertorFactory.getParameterConvertor(catalog(16, timer)));

		// 9C..64: a signed range from -100 to 100
		ParameterCatalog.HexValue offset = range(new byte[] { (byte) 0x9C }, new byte[] { 0x64 });
		// Read signed, 0x9C is 156 - 256 = -100 and 0x64 is 100, so both bounds are inclusive and
		// their neighbours -101 and 101 fall outside.
		assertTrue(ParameterValuesValidator.validate(new BigDecimal(-100), offset));
		assertTrue(ParameterValuesValidator.validate(new BigDecimal(100), offset));
		assertFalse(ParameterValuesValidator.validate(new BigDecimal(-101), offset));
		assertFalse(ParameterValuesValidator.validate(new BigDecimal(101), offset));
		assertNotNull(ParameterValuesConvertorFactory.getParameterConvertor(catalog(8, offset)));
	}

	@Test
	public void signedValuesAreTwosComplementOfTheParameterSize() throws Exception {
		ParameterValuesConvertor eightBits = new ParameterValuesConvertor(8);
		// With 8 bits, 0xFF becomes 255 - 256 = -1, while 0x7F keeps its top bit clear and stays
		// 127.
		assertEquals(new BigDecimal(-1), eightBits.convertValueForTXA(new byte[] { (byte) 0xFF }));
		assertEquals(new BigDecimal(127), eightBits.convertValueForTXA(new byte[] { 0x7F }));
		// a catalog default of 156 comes as BigInteger bytes, with a sign byte
		assertEquals(new BigDecimal(-100), eightBits.convertValueForTXA(new byte[] { 0x00, (byte) 0x9C }));
		// Going the other way, -100 + 256 = 156, which is 0x9C in a single byte.
		assertArrayEquals(new byte[] { (byte) 0x9C }, eightBits.convertValueForProduct(new BigDecimal(-100)));
		assertArrayEquals(new byte[] { 0x64 }, eightBits.convertValueForProduct(new BigDecimal(100)));

		ParameterValuesConvertor sixteenBits = new ParameterValuesConvertor(16);
		// With 16 bits, -2 becomes 65536 - 2 = 0xFFFE, written most significant byte first, and 5
		// is padded to two bytes.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, sixteenBits.convertValueForProduct(new BigDecimal(-2)));
		assertArrayEquals(new byte[] { 0x00, 0x05 }, sixteenBits.convertValueForProduct(new BigDecimal(5)));
		assertEquals(new BigDecimal(-2), sixteenBits.convertValueForTXA(new byte[] { (byte) 0xFF, (byte) 0xFE }));
	}

	/**
	 * Builds a listed value by setting the inherited value field in an instance initializer; the
	 * range and catalog helpers below do the same with their own fields.
	 */
	private static ParameterEnumValues value(final int listed) {
		return new ParameterEnumValues() {
			{
				this.value = listed;
			}
		};
	}

	private static ParameterCatalog.HexValue range(final byte[] lowest, final byte[] highest) {
		return new ParameterCatalog.HexValue() {
			{
				this.min = lowest;
				this.max = highest;
			}
		};
	}

	private static ParameterCatalog catalog(final int bits, final ParameterCatalog.HexValue range) {
		return new ParameterCatalog() {
			{
				this.size = bits;
				this.hexValue = range;
			}
		};
	}
}
