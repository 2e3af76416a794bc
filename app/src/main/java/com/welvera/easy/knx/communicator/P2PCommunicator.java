package com.welvera.easy.knx.communicator;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;

import java.util.Collection;

/**
 * Point-to-point KNX services; every method targets a single device by its IndividualAddress. Mind
 * the argument order of the table operations: propertyRead, propertyWrite and their variants take
 * startIndexInTable before numberOfEntriesInTable, while linkRead takes numberOfEntriesInTable
 * first. Both are plain ints, so a swapped call still compiles and silently reads the wrong range.
 * propertyWrite and propertyWriteWithoutResponse share a signature and are told apart only by
 * name. networkParameterWrite matches the addressed BroadcastCommunicator overload, and restart
 * matches P2PConnectedCommunicator, so an implementer of several interfaces provides one method
 * for each shared signature.
 */
public interface P2PCommunicator {

    /**
     * Reads the {@link DD0}.
     */
    public DD0 readDD0(final IndividualAddress destinationAddress) throws KnxCommunicatorException;

    /**
     * Reads the {@link DD0}.
     */
    public DD0 readDD0(final IndividualAddress destinationAddress, final long timeout) throws KnxCommunicatorException;

    /**
     * Reads the DD2.
     */
    public byte[] readDD2(final IndividualAddress destinationAddress) throws KnxCommunicatorException;

    /**
     * Sends a function property command
     */
    public void functionPropertyCommand(final IndividualAddress destinationAddress,
            final int interfaceObjectIndexToAddress, final int propertyIdToTest, final byte[] data)
            throws KnxCommunicatorException;

    /**
     * Reads a function property state
     */
    public byte[] functionPropertyStateRead(final IndividualAddress destinationAddress,
            final int interfaceObjectIndexToAddress, final int propertyIdToTest, final byte[] data)
            throws KnxCommunicatorException;

    /**
     * Writes a property of an object.
     */
    public void propertyWrite(final IndividualAddress destinationAddress, final int interfaceObjectIndexToAddress,
            final int propertyIdToWrite, final int startIndexInTable, final int numberOfEntriesInTable,
            final byte[] valueToWrite) throws KnxCommunicatorException;

    /**
     * Writes a property of an object.
     */
    public void propertyWriteWithoutResponse(final IndividualAddress destinationAddress,
            final int interfaceObjectIndexToAddress, final int propertyIdToWrite, final int startIndexInTable,
            final int numberOfEntriesInTable, final byte[] valueToWrite) throws KnxCommunicatorException;

    /**
     * Reads a property of an object.
     */
    public byte[] propertyRead(final IndividualAddress destinationAddress, final int interfaceObjectIndexToAddress,
            final int propertyIdToRead, final int startIndexInTable, final int numberOfEntriesInTable)
            throws KnxCommunicatorException;

    /**
     * Reads a property of an object using a standard frame.
     */
    public byte[] propertyReadStandardFrame(final IndividualAddress destinationAddress,
            final int interfaceObjectIndexToAddress, final int propertyIdToRead, final int startIndexInTable,
            final int numberOfEntriesInTable) throws KnxCommunicatorException;

    /**
     * Writes a link into the link table of the device.
     */
    public void linkWrite(final IndividualAddress destinationAddress, final int indexInTable,
            final GroupAddress groupAddressToWrite, final LinkCommand assignMode, final boolean flagsToWrite)
            throws KnxCommunicatorException;

    /**
     * Does a factory reset of the device.
     */
    public void factoryReset(final IndividualAddress destinationAddress) throws KnxCommunicatorException;

    /**
     * Performs a restart of a device.
     */
    public void restart(final IndividualAddress destinationAddress) throws KnxCommunicatorException;

    /**
     * Performs a Layer 7 unicast Network parameter write. This is the L7.NetworkParameter_Write.req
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
     * Performs a Layer 7 unicast Network parameter read. This is the L7.NetworkParameter_Read.req
     * 
     * @param address
     * @param interfaceObjectType
     * @param parameterTypeIdentifierToRead
     * @param searchAddress
     * @return the value returned by the network parameter read query on unicasting device
     * @throws KnxCommunicatorException
     */
    public byte[] networkParameterRead(final IndividualAddress address, final int interfaceObjectType,
            final int parameterTypeIdentifierToRead, final byte[] searchAddress) throws KnxCommunicatorException;

    /**
     * Perform a read of all the links present in a device
     * 
     * @param address
     * @param numberOfEntriesInTable
     * @param startIndexInTable
     * @throws KnxCommunicatorException
     */
    public byte[] linkRead(final IndividualAddress address, final int numberOfEntriesInTable,
            final int startIndexInTable) throws KnxCommunicatorException;

    /**
     * 
     * Perform All identify serial number read
     * 
     * @param address
     * @throws KnxCommunicatorException
     */
    public Collection<SerialNumber> readSerialNumbers(final IndividualAddress address) throws KnxCommunicatorException;
}
