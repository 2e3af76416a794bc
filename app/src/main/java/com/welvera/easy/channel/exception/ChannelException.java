/*
 * Signals a channel failure by pairing a message, a cause or both with an ExceptionCode, handing
 * each combination straight to the matching EntityException constructor.
 */
package com.welvera.easy.channel.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class ChannelException extends EntityException {

	public ChannelException(String message, Throwable cause, ExceptionCode code) {
	    super(message, cause, code);
    }

	public ChannelException(String message, ExceptionCode code) {
	    super(message, code);
    }

	public ChannelException(Throwable cause, ExceptionCode code) {
	    super(cause, code);
    }

}
