/*
 * Product-level exception built on the framework's EntityException; each constructor takes an
 * ExceptionCode along with a message, a cause, or both, so every instance carries a failure
 * category.
 */
package com.welvera.easy.product.exception;

import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public class ProductException extends EntityException{

	private static final long serialVersionUID = 7732683903066638586L;

	public ProductException(String message, ExceptionCode code) {
		super(message, code);
	}

	public ProductException(Throwable cause, ExceptionCode code) {
		super(cause, code);
	}

	public ProductException(String message, Throwable cause, ExceptionCode code) {
		super(message, cause, code);
	}
}
