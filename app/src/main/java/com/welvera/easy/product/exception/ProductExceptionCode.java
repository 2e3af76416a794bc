/*
 * Lists product failure categories as ExceptionCode values that can serve as the code of a
 * ProductException.
 */
package com.welvera.easy.product.exception;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

public enum ProductExceptionCode implements ExceptionCode{
	
	REQUEST_ERROR,
	PARAMETER_ERROR,
	BUNDLE_ERROR,
	DUPLICATION_ERROR,
	PRODUCT_IN_BAD_STATE_ERROR,
	LABEL_ERROR,
	REPEATER_ERROR;
}
