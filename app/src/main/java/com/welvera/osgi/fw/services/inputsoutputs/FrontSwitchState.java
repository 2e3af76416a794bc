package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * Positions of the front switch of the box; the name is the "state" of the front switch events.
 */
public enum FrontSwitchState {

	/** The box is connected to the KNX bus and to the network. */
	ONLINE,

	/** The box is disconnected. */
	OFFLINE
}
