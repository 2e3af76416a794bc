package com.welvera.osgi.fw.services.power;

import com.welvera.osgi.fw.services.power.exception.PowerHandlerException;

/**
 * A component that takes part in the power changes of the box.
 */
public interface PowerHandler {

	/**
	 * Called before the box powers off, e.g. to save data.
	 * 
	 * @throws PowerHandlerException
	 *             when the handler could not do its work.
	 */
	void onPowerDown() throws PowerHandlerException;

	/**
	 * Called when the box powers up.
	 * 
	 * @throws PowerHandlerException
	 *             when the handler could not do its work.
	 */
	void onPowerUp() throws PowerHandlerException;

	/**
	 * @return where this handler runs among the power handlers.
	 */
	PowerServicePriority getPriority();
}
