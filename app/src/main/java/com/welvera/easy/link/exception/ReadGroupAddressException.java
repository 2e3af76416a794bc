/*
 * Checked exception, since it extends Exception, built from a message alone with no cause or code.
 */
package com.welvera.easy.link.exception;

public class ReadGroupAddressException extends Exception {
    private static final long serialVersionUID = 2894055403275930583L;

    public ReadGroupAddressException(String message) {
        super(message);
    }

}
