/*
 * Declares a single operation that restarts the device at the given individual address and may
 * throw KnxCommunicatorException.
 */
package com.welvera.easy.knx.communicator;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;

public interface P2PConnectedCommunicator {

    public void restart(final IndividualAddress destinationAddress) throws KnxCommunicatorException;

}
