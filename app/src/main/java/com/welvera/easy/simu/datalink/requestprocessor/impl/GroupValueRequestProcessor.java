/*
 * Acknowledges group value reads (APCI 0) and writes (APCI 128) with one bare default frame each,
 * without reading or changing any product. Any other APCI is logged as not processed and yields an
 * empty collection.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * This class processes the group value requests
 * 
 * 
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class GroupValueRequestProcessor extends AbstractPropValueRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {
		Collection<L_Data_cEMI> responses = new ArrayList<L_Data_cEMI>();
		switch (lDataCemi.getAPCI()) {
		// The read and write cases give identical responses because neither looks at the frame's
		// data.
		case 0: // group value read
			responses.add(defaultResponse());
			break;
		case 128: // group value write
			responses.add(defaultResponse());
			break;
		default:
			logNotProcessed();
			break;
		}
		return responses;
	}
}
