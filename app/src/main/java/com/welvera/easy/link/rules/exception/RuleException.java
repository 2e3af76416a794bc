package com.welvera.easy.link.rules.exception;

import com.welvera.osgi.fw.utils.validation.ValidationException;

/**
 * A ValidationException whose first super argument is always the fixed string "RuleException",
 * followed by a message and optionally a cause.
 */
public class RuleException extends ValidationException {
    private static final long serialVersionUID = 1L;

    public RuleException(String message) {
        super("RuleException", message);
    }

    public RuleException(String message, Throwable e) {
        super("RuleException", message, e);
    }

}
