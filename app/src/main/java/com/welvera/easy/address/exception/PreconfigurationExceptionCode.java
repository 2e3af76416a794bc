/*
 * Preconfiguration failure codes, usable wherever an ExceptionCode is expected.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum PreconfigurationExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, NO_LOCALIZATION_CHANNEL
}
