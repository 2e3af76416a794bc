package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * What a LED of the box shows.
 */
public enum LedFunction {

	/** The traffic on the KNX bus: lit while the KNX media is connected. */
	TRAFFIC
}
