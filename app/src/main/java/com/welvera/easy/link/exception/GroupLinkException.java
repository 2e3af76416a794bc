/*
 * Exception for group-link failures that always carries an ExceptionCode. Each constructor hands
 * that code to EntityException, together with a message, a cause, or both.
 */
package com.welvera.easy.link.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * The three constructors differ only in whether a message, a cause or both go with the code; none
 * of them can be called without a code.
 */
public class GroupLinkException extends EntityException {
    private static final long serialVersionUID = -7385871049705217634L;

    public GroupLinkException(String message, ExceptionCode exceptionCode) {
        super(message, exceptionCode);
    }

    public GroupLinkException(String message, Throwable cause, ExceptionCode exceptionCode) {
        super(message, cause, exceptionCode);
    }

    public GroupLinkException(Throwable cause, ExceptionCode exceptionCode) {
        super(cause, exceptionCode);
    }
}
