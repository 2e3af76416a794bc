package com.welvera.easy.utils;

/**
 * Thrown inside an {@link AbstractRunnable} to end its run early: when it was asked to stop or
 * when one of its steps failed.
 */
public class RunnableException extends Exception {

	private static final long serialVersionUID = -2739580391860572461L;

	public RunnableException(String message) {
		super(message);
	}

	public RunnableException(String message, Throwable cause) {
		super(message, cause);
	}
}
