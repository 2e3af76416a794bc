/*
 * Error codes for group-link operations, usable as the ExceptionCode of GroupLinkException. Each
 * constant can also hold a further ExceptionCode as its cause.
 */
package com.welvera.easy.link.exception;

import com.welvera.easy.exceptions.ExceptionCodeCause;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum GroupLinkExceptionCode implements ExceptionCode, ExceptionCodeCause {
    GROUPLINK_EXISTS,
    GROUPLINK_NOT_FOUND,
    GROUPLINK_NOT_ADDED,
    VALIDATION_ERROR,
    PERSISTANCE_ERROR,
    GROUPLINK_NOT_REMOVED,
    COULD_NOT_ADD_GROUP_ADDRESS,
    COULD_NOT_READ_GROUP_ADDRESS,
    BAD_ARGUMENT,
    COULD_NOT_GET_INDIVIDUAL_ADDRESS,
    COULD_NOT_GET_GROUP_ADDRESS,
    UPDATE_EVENT_NOT_RECEIVED,
    COULD_NOT_DELETE_GROUP_ADDRESS,
    COULD_NOT_FIND_SERVICE_REFERENCE,
    PRODUCT_IS_FULL,
    COUPLER_ERROR,
    TRANSLATED_GROUPADDRESS_ERROR;

    /**
     * This is stored on the enum constant itself, which is a single shared instance. A later
     * setCauseExceptionCode on the same constant replaces the value for every holder of it. The
     * synchronized methods make each set and get atomic with respect to one another.
     */
    private ExceptionCode exceptionCode;

    @Override
    public synchronized void setCauseExceptionCode(ExceptionCode e) {
        this.exceptionCode = e;
    }

    @Override
    public synchronized ExceptionCode getCauseExceptionCode() {
        return exceptionCode;
    }
}
