/*
 * Addressing failure codes, usable anywhere the framework's ExceptionCode type is expected.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum AddressingExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, ADDRESS_ALREADY_USED, NO_FREE_ADDRESS, MEDIA_ERROR
}
