package com.welvera.easy.services.localization.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * A list of all the defined localization exception codes.
 *
 */
public enum LocalizationExceptionCode implements ExceptionCode {

	/** The bad request error code */
    BAD_REQUEST,
    /** The communication error code */
    COMMUNICATION_ERROR,
    /** The bundle error code */
    BUNDLE_ERROR
    
}
