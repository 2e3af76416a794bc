package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Checks a parameter value (TXA form) against the values the catalog allows.
 */
public final class ParameterValuesValidator {

	private ParameterValuesValidator() {
	}

	/**
	 * @return true when the value is one of the listed values
	 */
	public static boolean validate(BigDecimal value, List<ParameterEnumValues> enumValues) {
		if (value == null || enumValues == null) {
			return false;
		}
		for (ParameterEnumValues enumValue : enumValues) {
			if (value.compareTo(BigDecimal.valueOf(enumValue.getValue())) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds included. A signed range (see ParameterValuesConvertorFactory) has its bounds read as
	 * two's complement over their bytes, so min="9C" max="64" allows -100 to 100.
	 *
	 * @return true when the value lies in the range
	 */
	public static boolean validate(BigDecimal value, ParameterCatalog.HexValue range) {
		if (value == null || range == null || range.getMin() == null || range.getMax() == null) {
			return false;
		}
		BigInteger min;
		BigInteger max;
		if (ParameterValuesConvertorFactory.isSignedRange(range)) {
			min = new BigInteger(range.getMin());
			max = new BigInteger(range.getMax());
		} else {
			min = new BigInteger(1, range.getMin());
			max = new BigInteger(1, range.getMax());
		}
		return value.compareTo(new BigDecimal(min)) >= 0 && value.compareTo(new BigDecimal(max)) <= 0;
	}
}
