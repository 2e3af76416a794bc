package com.welvera.easy.simu.datalink.requestprocessor;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;

import java.util.Collection;

/**
 * Raw-frame counterpart of DataCemiRequestProcessor, working on L_Raw_cEMI frames.
 */
public interface RawCemiRequestProcessor {

	/**
	 * Genere une reponse depuis une frame
	 * 
	 * @param l_rawcemi
	 * @return response
	 */
	public Collection<L_Raw_cEMI> process(L_Raw_cEMI l_rawcemi);

}
