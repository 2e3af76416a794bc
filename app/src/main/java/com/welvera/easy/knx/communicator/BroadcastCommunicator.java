package com.welvera.easy.knx.communicator;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;

import java.util.Collection;

/**
 * KNX services that address the whole bus or select a device by serial number rather than by
 * individual address. Per the contracts, the reads report absence or failure by returning null
 * rather than throwing, so callers must null-check. The two networkParameterWrite overloads differ
 * only by the leading IndividualAddress: without it the write is multicast, with it a unicast
 * frame is used. The addressed overload has exactly the same signature as
 * P2PCommunicator.networkParameterWrite, so a class implementing both interfaces provides one
 * method that serves both.
 */
public interface BroadcastCommunicator {

    /**
     * Performs a multicast individual address read
     * 
     * @return all the {@link IndividualAddress} on the KNX bus
     * @throws KnxCommunicatorException
     */
    public Collection<IndividualAddress> individualAddressesRead() throws KnxCommunicatorException;

    /**
     * Performs the first part of the writing of an individual address (A_IndividualAddress_Write.req)
     * 
     * @param individualAddress
     * @throws KnxCommunicatorException
     */
    public void individualAddressWrite(IndividualAddress individualAddress) throws KnxCommunicatorException;

    /**
     * Performs the first part of the writing of an individual address (A_IndividualAddress_SerialNumber_Read.ind)
     * 
     * @return the {@link IndividualAddress} matching the {@link SerialNumber} sent, null if absent
     * @throws KnxCommunicatorException
     */
    public IndividualAddress individualAddressSerialNumberRead(final SerialNumber serialNumber)
            throws KnxCommunicatorException;

    /**
     * Performs the first part of the writing of an individual address (A_IndividualAddress_SerialNumber_Write.req)
     * 
     * @param serialNumber
     * @param individualAddress
     * @throws KnxCommunicatorException
     */
    public void individualAddressSerialNumberWrite(final SerialNumber serialNumber,
            IndividualAddress individualAddress) throws KnxCommunicatorException;

    /**
     * Performs a multicast Layer 7 Network parameter write. This is the L7.NetworkParameter_Write.req
     * 
     * @param interfaceObjectType
     * @param parameterTypeIdentifiertoWrite
     * @param dataToWrite
     * @throws KnxCommunicatorException
     */
    public void networkParameterWrite(final int interfaceObjectType, final int parameterTypeIdentifiertoWrite,
            final byte[] dataToWrite) throws KnxCommunicatorException;

    /**
     * Performs an Layer 7 Network parameter read. This is the L7.NetworkParameter_Read.req
     * 
     * @param interfaceObjectType
     * @param parameterTypeIdentifierToRead
     * @param searchAddress
     * @return requested value on success, null otherwise
     * @throws KnxCommunicatorException
     */
    public byte[] networkParameterRead(final int interfaceObjectType, final int parameterTypeIdentifierToRead,
            final byte[] searchAddress) throws KnxCommunicatorException;

    /**
     * Performs a multicast point to point Layer 7 Network parameter write. This is the L7.NetworkParameter_Write.req.
     * Uses
     * a unicast frame
     * 
     * @param address
     * @param interfaceObjectType
     * @param parameterTypeIdentifiertoWrite
     * @param dataToWrite
     * @throws KnxCommunicatorException
     */
    public void networkParameterWrite(final IndividualAddress address, final int interfaceObjectType,
            final int parameterTypeIdentifiertoWrite, final byte[] dataToWrite) throws KnxCommunicatorException;

    /**
     * Performs the domain address serial number write
     * 
     * @param serialNumber
     * @param data
     * @throws KnxCommunicatorException
     */
    public void domainAddressSerialNumberWrite(final SerialNumber serialNumber, final byte[] data)
            throws KnxCommunicatorException;

    /**
     * Performs the domain address serial number read
     * 
     * @param serialNumber
     * @return The byte representation of the domain address on success, null otherwise
     * @throws KnxCommunicatorException
     */
    public byte[] domainAddressSerialNumberRead(SerialNumber serialNumber) throws KnxCommunicatorException;
}
