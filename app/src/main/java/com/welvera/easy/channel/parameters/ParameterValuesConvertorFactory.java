package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigInteger;

/**
 * Chooses how the values of a catalog parameter are converted between the product and the TXA.
 */
public final class ParameterValuesConvertorFactory {

	private ParameterValuesConvertorFactory() {
	}

	/**
	 * A parameter whose range is signed (its lowest bound, read unsigned, is above its highest
	 * bound, e.g. min="9C" max="64" for -100..100) gets a signed convertor. Listed values and
	 * unsigned ranges are the same in the product and in the TXA, so they get none.
	 *
	 * @param parameterCatalog
	 *            the catalog parameter
	 * @return the convertor, or null when the value needs no conversion
	 * @throws ParameterConversionException
	 *             when there is no catalog parameter to choose from
	 */
	public static ParameterValuesConvertor getParameterConvertor(ParameterCatalog parameterCatalog)
			throws ParameterConversionException {
		if (parameterCatalog == null) {
			throw new ParameterConversionException("No catalog parameter to choose a conversion from");
		}
		ParameterCatalog.HexValue range = parameterCatalog.getHexValue();
		if (range != null && isSignedRange(range) && parameterCatalog.getSize() > 0) {
			return new ParameterValuesConvertor(parameterCatalog.getSize());
		}
		return null;
	}

	/**
	 * @return true when the lowest bound, read unsigned, is above the highest bound
	 */
	static boolean isSignedRange(ParameterCatalog.HexValue range) {
		if (range.getMin() == null || range.getMax() == null) {
			return false;
		}
		return new BigInteger(1, range.getMin()).compareTo(new BigInteger(1, range.getMax())) > 0;
	}
}
