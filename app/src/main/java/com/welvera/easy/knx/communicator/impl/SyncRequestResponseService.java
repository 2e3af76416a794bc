/*
 * Sends an L_Data cEMI frame and returns the response cEMI, with or without an explicit timeout;
 * getWaitForResponseTimeout reports a wait time, and failures surface as RequestResponseException.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

public interface SyncRequestResponseService {

	public abstract cEMI dataRequest(L_Data_cEMI dataCemi)
			throws RequestResponseException;

	public abstract cEMI dataRequest(L_Data_cEMI dataCemi, long timeout)
			throws RequestResponseException;

	public abstract long getWaitForResponseTimeout();

}
