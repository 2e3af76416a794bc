/*
 * Sends KNX group value writes and reads through the knxMediaService inherited from
 * AbstractDatalinkConnectable, and is registered as the MulticastCommunicator service. Both write
 * overloads build an A_GroupValue_Write frame and pass it to dataRequestFailed, which sends it on
 * the data link without waiting for a reply. The read builds an A_GroupValue_Read frame, sends it
 * through the request/response call and returns the data of the reply frame.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.easy.knx.communicator.AbstractDatalinkConnectable;
import com.welvera.easy.knx.communicator.MulticastCommunicator;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = MulticastCommunicator.class)
public class TpMulticastCommunicatorImpl extends AbstractDatalinkConnectable implements MulticastCommunicator {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void groupValueWrite(GroupAddress groupAddress, int data) throws KnxCommunicatorException {
		// The int and byte[] overloads differ only in the payload type given to the frame builder;
		// both use the same send path.
		L_Data_cEMI request = MulticastService.A_GroupValue_Write(groupAddress.getAddress(), 1, data, true);
		dataRequestFailed(request, "Unable to write group value");
	}

	@Override
	public void groupValueWrite(GroupAddress groupAddress, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI request = MulticastService.A_GroupValue_Write(groupAddress.getAddress(), 1, data, true);
		dataRequestFailed(request, "Unable to write group value");
	}

	@Override
	public byte[] groupValueRead(GroupAddress groupAddress) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = MulticastService.A_GroupValue_Read(groupAddress.getAddress(), 1, true);
			// If the builder returns null, nothing is sent, response stays null and the check
			// below throws ERROR_PRODUCT.
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			// The media exception's own code is passed on unchanged.
			throw new KnxCommunicatorException("Datalink exception while writing property from product with IndividualAddress:" + KnxUtil.toString(groupAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException("Unable to get response property from Product :" + KnxUtil.toString(groupAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	/**
	 * Turns both kinds of send failure into KnxCommunicatorException, with the frame's text
	 * appended to the message. A false return from dataRequestOnDataLink becomes ERROR_MEDIA, and
	 * a KnxMediaServiceException keeps its own code.
	 */
	private void dataRequestFailed(L_Data_cEMI request, String message) throws KnxCommunicatorException {
		try {
			if (!knxMediaService.dataRequestOnDataLink(request))
				throw new KnxCommunicatorException(message + request.toString(), KnxCommunicationExceptionCode.ERROR_MEDIA);
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(message + request.toString(), e, e.getExceptionCode());
		}
	}

}
