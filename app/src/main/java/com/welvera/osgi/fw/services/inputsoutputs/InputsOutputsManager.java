package com.welvera.osgi.fw.services.inputsoutputs;

import com.welvera.osgi.fw.services.inputsoutputs.exception.InputOutputException;

import java.util.List;

/**
 * Access to the LEDs and the switches of the box.
 */
public interface InputsOutputsManager {

	/**
	 * @return the LEDs of the box.
	 */
	List<Led> getLeds();

	/**
	 * @param currentFunction
	 *            the function of the LED.
	 * @return the LED that has this function, or null when the box has none.
	 */
	Led getLedByFunction(LedFunction currentFunction);

	/**
	 * @param ledsState
	 *            the LEDs to set, each to its color and state.
	 * @throws InputOutputException
	 *             when a LED cannot be set.
	 */
	void setLeds(List<Led> ledsState) throws InputOutputException;

	/**
	 * @param ledState
	 *            the LED to set, to its color and state.
	 * @return the LED as set.
	 * @throws InputOutputException
	 *             when the LED cannot be set.
	 */
	Led setLed(Led ledState) throws InputOutputException;

	/**
	 * @return the position of the front switch.
	 */
	FrontSwitchState getFrontSwitchState();

	/**
	 * @return the position of the network switch.
	 */
	NetworkSwitchState getNetworkSwitchState();

	/**
	 * @return the files through which the LEDs are driven, or null when there are none.
	 */
	AbstractLedFilePaths getLedsFilePaths();
}
