package com.welvera.easy.knx.communication;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;

import java.util.Collection;

/**
 * Interface definition for OpenWebNet KNX services Admin
 */
public interface KnxCommunicator {
    /**
     * IA Write service operation of KNX services admin.
     *
     * @param newAddress
     *            the new Individual Address.
     * @throws KnxCommunicatorException
     *             Exception on send address.
     */
    void individualAddressWrite(IndividualAddress newAddress) throws KnxCommunicatorException;

    /**
     * serialNumberWrite service operation of KNX services admin.
     *
     * @param serialNumber
     *            Product serial number.
     * @param newIndividualAddress
     *            the new individual address.
     * @throws KnxCommunicatorException
     *             Exception on send address.
     */
    void individualAddressSerialNumberWrite(SerialNumber serialNumber, IndividualAddress newIndividualAddress)
            throws KnxCommunicatorException;

    /**
     * Domain Address Serial Number Write service operation of KNX services admin.
     *
     * @param serialNumber
     *            Product serial number.
     * @param newDomainAddress
     *            the new Domain address.
     * @throws KnxCommunicatorException
     *             Exception on send address.
     */
    void domainAddressSerialNumberWrite(SerialNumber serialNumber, byte[] newDomainAddress)
            throws KnxCommunicatorException;

    /**
     * Domain Address Serial Number Read service operation of KNX services admin.
     *
     * @param serialNumber
     *            SerialNumber.
     * @return Domain Address found in Payload.
     * @throws KnxCommunicatorException
     *             exception on read Domain Address.
     */
    byte[] domainAddressSerialNumberRead(SerialNumber serialNumber) throws KnxCommunicatorException;

    /**
     * Factory reset service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @throws KnxCommunicatorException
     *             exception on factory reset.
     */
    void factoryReset(IndividualAddress address) throws KnxCommunicatorException;

    /**
     * restart service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @throws KnxCommunicatorException
     *             exception on restart.
     */
    void restart(IndividualAddress address) throws KnxCommunicatorException;

    /**
     * Read Device Descriptor 0 service operation of KNX services admin.
     *
     * @param knxIndividualAddress
     *            Sending IA.
     * @return the DD0.
     * @throws KnxCommunicatorException
     *             exception on read Device Descriptor 0.
     */
    DD0 readDD0(IndividualAddress knxIndividualAddress) throws KnxCommunicatorException;

    /**
     * Read Device Descriptor 0 service operation of KNX services admin.
     *
     * @param knxIndividualAddress
     *            Sending IA.
     * @param frequency
     *            timer delay frequency
     * @return the DD0.
     * @throws KnxCommunicatorException
     *             exception on read Device Descriptor 0.
     */
    DD0 readDD0(IndividualAddress knxIndividualAddress, long frequency) throws KnxCommunicatorException;

    /**
     * Read Device Descriptor 2 service operation of KNX services admin.
     *
     * @param knxIndividualAddress
     *            Sending IA.
     * @return Medium Type.
     * @throws KnxCommunicatorException
     *             exception on send read Device Descriptor 2 .
     */
    byte[] readDD2(IndividualAddress knxIndividualAddress) throws KnxCommunicatorException;

    /**
     * Individual Addresses Read service operation of KNX services admin.
     *
     * @return a collection of Individual Addresses found.
     * @throws KnxCommunicatorException
     *             exception on Individual Addresses Read.
     */
    Collection<IndividualAddress> individualAddressesRead() throws KnxCommunicatorException;

    /**
     * Individual Address Serial Number Read service operation of KNX services admin.
     *
     * @param serialNumber
     *            Product serial number.
     * @return the IndividualAddress of the product.
     * @throws KnxCommunicatorException
     *             exception on send read address.
     */
    IndividualAddress individualAddressSerialNumberRead(SerialNumber serialNumber)
            throws KnxCommunicatorException;

    /**
     * function property command service operation of KNX services admin.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param data
     *            the data to send
     * @throws KnxCommunicatorException
     *             : execption on send function property command
     */
    void functionPropertyCommand(IndividualAddress targetIa, int objectIndex, int propertyId, byte[] data)
            throws KnxCommunicatorException;

    /**
     * function property read service operation of KNX services admin.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param data
     *            the data to send
     * @throws KnxCommunicatorException
     *             : execption on send function property read
     * @return property state value
     */
    byte[] functionPropertyStateRead(IndividualAddress targetIa, int objectIndex, int propertyId, byte[] data)
            throws KnxCommunicatorException;

    /**
     * property Write service operation of KNX services admin.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param nbrOfElem
     *            the number of elements of property.
     * @param startIndex
     *            the start index of the property data.
     * @param data
     *            the data to send
     * @throws KnxCommunicatorException
     *             : exception on send property write
     */
    void propertyWrite(IndividualAddress targetIa, int objectIndex, int propertyId, int nbrOfElem, int startIndex,
            byte[] data) throws KnxCommunicatorException;

    /**
     * property Write service operation of KNX services admin without waiting of the response frame.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param nbrOfElem
     *            the number of elements of property.
     * @param startIndex
     *            the start index of the property data.
     * @param data
     *            the data to send
     * @throws KnxCommunicatorException
     *             : exception on send property write
     */
    void propertyWriteWithoutResponse(IndividualAddress targetIa, int objectIndex, int propertyId, int nbrOfElem,
            int startIndex, byte[] data) throws KnxCommunicatorException;

    /**
     * property Read service operation of KNX services admin.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param nbrOfElem
     *            the number of elements of property.
     * @param startIndex
     *            the start index of the property data.
     * @throws KnxCommunicatorException
     *             : execption on send property read
     * @return property value
     */
    byte[] propertyRead(IndividualAddress targetIa, int objectIndex, int propertyId, int nbrOfElem, int startIndex)
            throws KnxCommunicatorException;

    /**
     * property Read service operation of KNX services admin, it uses the standard format frame the response to get only
     * the max number of the byte for the service.
     *
     * @param targetIa
     *            the new Individual Address.
     * @param objectIndex
     *            the object index.
     * @param propertyId
     *            the property identifier.
     * @param nbrOfElem
     *            the number of elements of property.
     * @param startIndex
     *            the start index of the property data.
     * @throws KnxCommunicatorException
     *             : exception on send property read.
     * @return property value
     */
    public byte[] propertyReadStandardFrame(final IndividualAddress targetIa, int objectIndex, int propertyId,
            int nbrOfElem, int startIndex) throws KnxCommunicatorException;

    /**
     * link Write service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @param groupNbr
     *            the group number.
     * @param groupAddress
     *            the group address.
     * @param linkCommand
     *            the linkcommand
     * @param priority
     *            Low if true
     * 
     * @throws KnxCommunicatorException
     *             exception on send link write
     */
    void linkWrite(IndividualAddress address, int groupNbr, GroupAddress groupAddress, LinkCommand linkCommand,
            boolean priority) throws KnxCommunicatorException;

    /**
     * network Parameter Write Point to Point service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @param opCode
     *            the opcode.
     * @param parameterType
     *            the parameter type.
     * @param data
     *            the data.
     * @throws KnxCommunicatorException
     *             exception on send network parameter write.
     */
    void networkParameterWriteP2P(IndividualAddress address, int opCode, int parameterType, byte[] data)
            throws KnxCommunicatorException;

    /**
     * network Parameter Write Broadcast service operation of KNX services admin.
     *
     * @param opCode
     *            the opcode.
     * @param parameterType
     *            the parameter type.
     * @param data
     *            the data.
     * @throws KnxCommunicatorException
     *             exception on send network parameter write.
     */
    void networkParameterWriteBroadcast(int opCode, int parameterType, byte[] data) throws KnxCommunicatorException;

    /**
     * network Parameter Read Point to Point service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @param opCode
     *            the opcode.
     * @param parameterType
     *            the parameter type.
     * @param data
     *            the data.
     * @throws KnxCommunicatorException
     *             exception on send network parameter read.
     */
    void networkParameterReadP2P(IndividualAddress address, int opCode, int parameterType, byte[] data)
            throws KnxCommunicatorException;

    /**
     * network Parameter Read Broadcast service operation of KNX services admin.
     *
     * @param opCode
     *            the opcode.
     * @param parameterType
     *            the parameter type.
     * @param data
     *            the data.
     * @throws KnxCommunicatorException
     *             exception on send network parameter read.
     */
    void networkParameterReadBroadcast(int opCode, int parameterType, byte[] data) throws KnxCommunicatorException;

    /**
     * Group Value Write service operation of KNX services admin.
     *
     * @param groupAddress
     *            the destination group address.
     * @param dataLenght
     *            the data lenght.
     *
     * @throws KnxCommunicatorException
     *             exception on send group value write.
     */
    void groupValueWrite(GroupAddress groupAddress, int dataLenght) throws KnxCommunicatorException;

    /**
     * Group Value Write service operation of KNX services admin.
     *
     * @param groupAddress
     *            the destination group address.
     * @param data
     *            the data to write
     *
     * @throws KnxCommunicatorException
     *             exception on send group value write.
     */
    void groupValueWrite(GroupAddress groupAddress, byte[] data) throws KnxCommunicatorException;

    /**
     * Group Value Read service operation of KNX services admin.
     *
     * @param groupAddress
     *            the destination group address.
     * @return the read group Value
     * @throws KnxCommunicatorException
     *             exception on group value read.
     */
    byte[] groupValueRead(GroupAddress groupAddress) throws KnxCommunicatorException;

    /**
     * link Read service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @param groupNumber
     *            the group number.
     * @param startIndex
     *            the index of the link to read
     * @throws KnxCommunicatorException
     *             exception on link read.
     * @return the link read value.
     */
    byte[] linkRead(IndividualAddress address, int groupNumber, int startIndex) throws KnxCommunicatorException;

    /**
     * Read product serial number service operation of KNX services admin.
     *
     * @param individualAddress
     *            individual Address of the product.
     * @return the list of installation and device serial number found in Payload.
     * @throws KnxCommunicatorException
     *             exception on read serial numbers.
     */
    Collection<SerialNumber> readProductSerialNumbers(final IndividualAddress individualAddress)
            throws KnxCommunicatorException;

    /**
     * restart in connected mode service operation of KNX services admin.
     *
     * @param address
     *            the destination address.
     * @throws KnxCommunicatorException
     *             exception on restart.
     */
    void restartInConnectedMode(IndividualAddress address) throws KnxCommunicatorException;
}
