package com.welvera.easy.knx.communicator;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;

/**
 * Interface modeling KNX bus multicast communications.
 */
public interface MulticastCommunicator {

    /**
     * Performs an value (integer) write multicast communication.
     */
    public void groupValueWrite(final GroupAddress destinationAddress, final int valueToWrite)
            throws KnxCommunicatorException;

    /**
     * Performs an value (buffer) write multicast communication.
     */
    public void groupValueWrite(final GroupAddress destinationAddress, final byte[] valueToWrite)
            throws KnxCommunicatorException;

    /**
     * Performs a read multicast communication.
     */
    public byte[] groupValueRead(final GroupAddress destinationAddress) throws KnxCommunicatorException;
}
