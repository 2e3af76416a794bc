package com.welvera.knxng.network.rest.core.exception;

/**
 * The network REST API exception. Exception thrown by the network REST API.
 */
public class NetworkRestApiException extends Exception {

	/**
	 * The serial UID.
	 */
	private static final long serialVersionUID = 8383349787829909167L;

    /**
     * Creates the exception.
     */
    public NetworkRestApiException() {
        super();
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param msg   insert message
     * @param cause exception cause
     */
    public NetworkRestApiException(final String msg, final Throwable cause) {
        // Any instance reaching the JAX-RS layer is turned by NetworkExceptionMapper into a 500
        // response; the message and cause are logged, not sent to the client.
        super(msg, cause);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param cause exception cause
     */
    public NetworkRestApiException(final Throwable cause) {
        super(cause);
    }

}
