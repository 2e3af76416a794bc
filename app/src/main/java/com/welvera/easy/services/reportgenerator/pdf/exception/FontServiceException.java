/*
 * Checked exception whose message is filled by MessageFormat: pattern "No resource found for {0}"
 * with argument "Arial" becomes "No resource found for Arial".
 */
package com.welvera.easy.services.reportgenerator.pdf.exception;

import java.text.MessageFormat;

/**
 * Font Service exception.
 */
public class FontServiceException extends Exception {

	/** generated serial version ID **/
	private static final long serialVersionUID = 3029461665849139124L;

	public FontServiceException(final String message, final Object[] parameters) {
		super(MessageFormat.format(message, parameters));
	}
}
