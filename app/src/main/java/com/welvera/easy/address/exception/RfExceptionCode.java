/*
 * RF failure codes: the four names shared with the addressing codes, plus coupler, check and
 * code-pin detection errors.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum RfExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, ADDRESS_ALREADY_USED, NO_FREE_ADDRESS, MEDIA_ERROR, NO_COUPLER,CHECK_FAILED, COUPLER_ERROR, MORE_THAN_ONE_CODEPIN_DETECTED_ERROR
}
