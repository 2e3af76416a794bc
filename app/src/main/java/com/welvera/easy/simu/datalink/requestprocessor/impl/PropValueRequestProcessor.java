/*
 * Answers property value reads (APCI 981) and writes (APCI 983) by first handing the frame to the
 * bound SpecificPropValueRequestProcessor. Only when that returns no responses does the generic
 * path run: the product is found by the frame's destination individual address and answered with
 * APCI 982, carrying the output of readProperties or writeProperties. Any other APCI is logged and
 * yields an empty collection.
 */
package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Simulates property value read/write requests. Delegates specific code to {@link SpecificPropValueRequestProcessor}.
 */
@Component
@Service(DataCemiRequestProcessor.class)
public class PropValueRequestProcessor extends AbstractPropValueRequestProcessor implements DataCemiRequestProcessor {

	// Instead of aggregating several DataCemiRequestProcessor, we aggregate directly {@link SpecificPropValueRequestProcessor}
	// which contain methods impacting both the read and the write cases.
	@Reference
	private SpecificPropValueRequestProcessor specificRequestProcessor;

	@Override
	public Collection<L_Data_cEMI> process(L_Data_cEMI lDataCemi) {

		final Collection<L_Data_cEMI> responses = new ArrayList<>();
		SimulatedProduct product = null;
		final byte[] dataLong = lDataCemi.getDataLong();
		IndividualAddress individualAddress = new IndividualAddress(lDataCemi.getDestination());

		switch (lDataCemi.getAPCI()) {
		case 981:
			// responses is still empty before this call, so the isEmpty check tells exactly
			// whether the specific processor handled the read.
			responses.addAll(specificRequestProcessor.processPropValueRead(lDataCemi));
			if (responses.isEmpty()) {
				product = simulatedProductDAO.findByIndividualAddress(individualAddress);
				responses.add(getResponse(product, 982, readProperties(product, dataLong)));
			}
			break;
		case 983:
			responses.addAll(specificRequestProcessor.processPropValueWrite(lDataCemi));
			if (responses.isEmpty()) {
				product = simulatedProductDAO.findByIndividualAddress(individualAddress);
				// Writes are answered with the same APCI 982 as reads, with the writeProperties
				// result as data.
				responses.add(getResponse(product, 982, writeProperties(product, dataLong)));
			}
			break;
		default:
			logNotProcessed();
		}

		return responses;
	}

	protected void bindSpecificRequestProcessor(SpecificPropValueRequestProcessor specificRequestProcessor) {
		this.specificRequestProcessor = specificRequestProcessor;
	}

	/**
	 * The field is cleared only when the departing service is the one currently held, so an unbind
	 * that arrives after a newer bind keeps the newer reference.
	 */
	protected void unbindSpecificRequestProcessor(SpecificPropValueRequestProcessor processor) {
		if (this.specificRequestProcessor == processor) {
			this.specificRequestProcessor = null;
		}
	}

}
