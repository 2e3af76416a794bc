/*
 * Serial-number discovery failure codes: an unknown error or a media error.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum SerialNumberDiscoveryExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, MEDIA_ERROR
}
