/*
 * Codes naming a failed discovery step, plus UNKNOWN_ERROR; usable as an ExceptionCode.
 */
package com.welvera.easy.address.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum DiscoveryErrorCode implements ExceptionCode {
	SERIAL_NUMBER_STEP_FAILED, DD2_STEP_FAILED, DD0_STEP_FAILED, ADDRESSING_STEP_FAILED, PRECONFIGURATION_STEP_FAILED, UNKNOWN_ERROR
}
