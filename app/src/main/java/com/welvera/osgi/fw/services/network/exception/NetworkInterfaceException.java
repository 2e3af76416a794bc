package com.welvera.osgi.fw.services.network.exception;

/**
 * Thrown when the configuration of a network interface cannot be read or stored.
 */
public class NetworkInterfaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkInterfaceException(final String message) {
		super(message);
	}

	public NetworkInterfaceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
