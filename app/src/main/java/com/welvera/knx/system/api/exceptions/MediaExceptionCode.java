package com.welvera.knx.system.api.exceptions;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * Codes of the MediaException: the media could not be connected or disconnected.
 */
public enum MediaExceptionCode implements ExceptionCode {
	MEDIA_NOT_CONNECTED, MEDIA_NOT_DISCONNECTED
}
