/*
 * Nine fixed error codes, usable wherever the shared ExceptionCode type is expected.
 */
package com.welvera.knxng.common;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum KnxCommunicationExceptionCode implements ExceptionCode {
	ERROR_MEDIA, ERROR_PRODUCT, ERROR_PRODUCT_FULL, OTHER_ERROR, FORMAT_ERROR,
	COMMUNICATOR_ERROR, PERSISTENCE_ERROR, NO_COUPLER_ERROR, NO_DATA_ERROR;
}
