package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * Positions of the network switch of the box.
 */
public enum NetworkSwitchState {

	/** The box has no network switch. */
	NONE
}
