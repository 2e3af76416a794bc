/*
 * Checked exception for product discovery failures, carrying a message and, optionally, the cause
 * that triggered it.
 */
package com.welvera.easy.product.discovery.exception;

public class ProductDiscoveryException extends Exception{

	private static final long serialVersionUID = 5731985248276581646L;

	public ProductDiscoveryException(String message,Throwable cause){
		super(message,cause);
	}
	public ProductDiscoveryException(String message){
		super(message);
	}
}
