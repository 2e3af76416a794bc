package com.welvera.osgi.fw.services.power;

/**
 * Power events; the name ends the topic "com/welvera/osgi/fw/services/powermanager/PowerEvent/".
 */
public enum PowerEvents {

	/** The box is going to power off. */
	DOWN
}
