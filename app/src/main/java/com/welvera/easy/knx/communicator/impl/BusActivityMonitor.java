/*
 * Receives cEMI request frames and response frames, one method for each.
 */
package com.welvera.easy.knx.communicator.impl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

public interface BusActivityMonitor {

	public void monitorRequest(cEMI frame);

	public void monitorResponse(cEMI frame);

}
