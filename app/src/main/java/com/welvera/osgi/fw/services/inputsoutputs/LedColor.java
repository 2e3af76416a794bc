package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * Colors of a LED.
 */
public enum LedColor {

	GREEN
}
