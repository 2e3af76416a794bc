package com.welvera.easy.services.channel;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Device parameter access by address. Address types differ: readParameters takes a raw byte[]
 * address, the other methods an IndividualAddress. The raw writeParameter overload passes object
 * index, property, property index and value count as separate ints plus the value bytes;
 * writePrivateParameters takes its parameter list last, after the endpoint type and private
 * property id.
 */
public interface ParameterService {

    /**
     * Read the value of a single parameter from the device at the given address.
     */
    Parameter readParameter(IndividualAddress channelAddress, Parameter parameter) throws ChannelException;

    /**
     * Read the values of the parameters in the list from the channel device
     * at the given endpoint address. The passed list of parameters is updated with
     * the read values
     *
     * @param channelAddress device address
     * @param parameters      parameters to read
     * @return the list with updated parameter values
     */
    List<Parameter> readParameters(byte[] channelAddress, List<Parameter> parameters) throws ChannelException;

    /**
     * Write values of parameters to the group of device. Parameters must share
     * same object index as every parameter
     *  @param channelAddress the individual channel address
     * @param objectIndex       the object index
     * @param values            the values to Write*/
    void writeParameter(IndividualAddress channelAddress, int objectIndex, int property, int propertyIndex, int valuesNumber, byte[] values) throws ChannelException;


    /**
     * Write {@link Parameter#getValue()} to an individual address
     * when data have {@link Parameter#getObjectIndex()} and Property Id
     *
     * @param endpointAddress the endpoint address
     * @param parameter       the {@link Parameter} to Write
     * @throws ChannelException the channel exception
     */
    void writeParameter(IndividualAddress endpointAddress, Parameter parameter) throws ChannelException;


    /**
     * Write values of parameters to the group of device. Parameters must share
     * same object index as every parameter and a property id different as private
     * parameter.
     *
     * @param channelAddress the individual address of the endpoint.
     * @param params         parameters to write.
     * @param privatePropId  property id to be used for the operation.
     * @throws com.welvera.easy.channel.exception.ChannelException
     */
    void writePrivateParameters(IndividualAddress channelAddress, byte[] endpointType, int privatePropId, List<Parameter> params) throws ChannelException;

    /**
     * Return the property name based on the configured hardware.
     *
     * @return The property name for media type property.
     */
    String getMediaProperty();


    /**
     * Writes each parameter to the endpoint address in the passed list
     * @param endpointAddress device address
     * @param parameters parameters to write
     */
    void writeParameters(IndividualAddress endpointAddress, List<Parameter> parameters) throws ChannelException;

    /**
     * Takes a raw BigInteger value for the given parameter and returns a BigDecimal; conversion
     * failures surface as ChannelException.
     */
    BigDecimal convertParameterValueForTxaIfNecessary(Parameter parameter, BigInteger value) throws ChannelException;
}
