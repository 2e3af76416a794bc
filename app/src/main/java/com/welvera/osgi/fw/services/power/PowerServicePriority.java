package com.welvera.osgi.fw.services.power;

/**
 * Where a {@link PowerHandler} runs among the power handlers.
 */
public enum PowerServicePriority {

	MEDIUM
}
