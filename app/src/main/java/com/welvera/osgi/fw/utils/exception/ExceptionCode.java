package com.welvera.osgi.fw.utils.exception;

/**
 * A code that tells kinds of failure apart; implemented by the enumerations of codes.
 */
public interface ExceptionCode {
}
