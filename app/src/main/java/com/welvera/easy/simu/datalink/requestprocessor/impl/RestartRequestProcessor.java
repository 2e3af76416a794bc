/*
 * Answers restart frames (APCI 896) with the default response, and logs any other APCI while
 * returning an empty collection. Of its base class it uses only defaultResponse and
 * logNotProcessed.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Simulates restart frames.
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class RestartRequestProcessor extends AbstractPropValueRequestProcessor implements DataCemiRequestProcessor {

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {

		final Collection<L_Data_cEMI> responses = new ArrayList<>();

		switch (lDataCemi.getAPCI()) {
		case 896:
			responses.add(defaultResponse());
			break;
		default:
			logNotProcessed();
		}

		return responses;
	}
}
