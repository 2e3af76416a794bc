/*
 * Interface for turning one L_Data_cEMI request frame into a collection of response frames.
 */
package com.welvera.easy.simu.datalink.requestprocessor;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Collection;

public interface DataCemiRequestProcessor {
	/**
	 * A single request can yield zero, one or several response frames.
	 */
	public Collection<L_Data_cEMI> process(L_Data_cEMI ldatacemi); 
}
