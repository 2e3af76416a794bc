package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * States of a LED.
 */
public enum LedState {

	ON, OFF
}
