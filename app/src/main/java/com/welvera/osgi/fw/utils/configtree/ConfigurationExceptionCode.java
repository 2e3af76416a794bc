/*
 * Constants meant to be passed as the ExceptionCode of a ConfigurationException and read back
 * through EntityException.getExceptionCode.
 */
package com.welvera.osgi.fw.utils.configtree;

import com.welvera.osgi.fw.utils.exception.ExceptionCode;

/**
 * Failures of the configuration (persistence) layer.
 */
public enum ConfigurationExceptionCode implements ExceptionCode {
	ENTITY_EXISTS,
	ENTITY_NOT_ADDED,
	ENTITY_NOT_FOUND,
	ENTITY_NOT_REMOVED,
	PERSISTENCE_ERROR,
	VALIDATION_ERROR;
}
