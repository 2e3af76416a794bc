package com.welvera.easy.services.channel;

/**
 * Raised when a parameter value cannot be converted between its product form (bytes) and its
 * TXA form, or when no conversion matches the catalog parameter.
 */
public class ParameterConversionException extends Exception {

	private static final long serialVersionUID = -6203151409874256093L;

	public ParameterConversionException(String message) {
		super(message);
	}

	public ParameterConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
