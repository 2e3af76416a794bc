/*
 * Restarts a device in connected point-to-point mode through the P2P connected service taken from
 * the inherited knxMediaService, and is registered as the P2PConnectedCommunicator service.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communicator.AbstractDatalinkConnectable;
import com.welvera.easy.knx.communicator.P2PConnectedCommunicator;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = P2PConnectedCommunicator.class)
public class TpP2PConnectedCommunicatorImpl extends AbstractDatalinkConnectable implements P2PConnectedCommunicator {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void restart(IndividualAddress addr) throws KnxCommunicatorException {
		try {
			// An IOException is only logged at info level and the method then returns normally, so
			// the caller sees success. Only an interruption becomes a COMMUNICATOR_ERROR
			// exception.
			knxMediaService.getP2pConnectedService().A_Restart(addr.getAddress(), 1, false);
		} catch (IOException e) {
			logger.info("Product restarting but throw an execption.", e);
		} catch (InterruptedException e) {
			throw new KnxCommunicatorException("Can't restart product in connected mode at address " + addr.toString() + " because deconnection or interruption", e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
		}
	}

}
