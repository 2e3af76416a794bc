/*
 * Codes attached to a ChannelException so callers can tell channel failures apart without parsing
 * the message.
 */
package com.welvera.easy.channel.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum ChannelExceptionCode implements ExceptionCode {
	PARAMETER_ERROR,
	PARAMETER_NOT_FOUND,
	GROUP_ADDRESS_ERROR,
	REQUEST_ERROR,
	CACHING_CHANNEL_ERROR,
	SERVICE_ERROR,
	LABEL_ERROR,
	RELEARNING_GROUP_ADDRESS_ERROR,
	RELEARNING_AJS_ERROR,
	UPDATE_FUNCTION_ERROR
}
