package com.welvera.easy.services.channel;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * API for channel operations on KNX bus
 */
public interface ChannelKnxService {

    /**
     * Takes a MappableChannel rather than any Channel; bus failures surface as ChannelException.
     */
    void readLabelsFromBus(MappableChannel channel) throws ChannelException;

    /**
     * Declares no checked exception, like writeLocalizationGroupAddresses and setParameters, so
     * callers get no compile-time signal of bus failures; label keys are strings.
     */
    void updateChannelLabels(Channel channel, Map<String, Object> labels, boolean reassignDefaultLinks);

    /**
     * Set the function with the given id on the matching parameter.
     */
    void setFunctionOnBus(GenericChannel genericChannel, final Collection<Parameter> parameters,  Long mamcoFunctionId) throws ChannelException;

    /**
     * Get the parameter value from the channel passed in parameter.
     *
     * @param channel the channel
     * @param param   the param
     * @param context The Bundle Context
     * @return The parameter value
     */
    BigDecimal readParameterValueFromBus(Channel channel, Parameter param, BundleContext context) throws ChannelException;

    /**
     * Set a parameter with object index and property value.
     * For private ones like property index.
     */
    void setParameter(Channel channel, Parameter param) throws ChannelException;

    /**
     * Write group addresses to the channel
     */
    void writeLocalizationGroupAddresses(LocalizationChannel channel);

    /**
     * Read group addresses from the channel
     *
     * @throws com.welvera.easy.channel.exception.ChannelException
     */
    Map<Integer, Set<GroupAddress>> readGroupAddress(Channel channel) throws ChannelException;

    /**
     * Remove the group address from the channel via KNX operation.
     */
    void removeGroupAddressOnBus(Channel channel, DataPoint dataPoint) throws ChannelException;


    /**
     * Write all parameter values to the bus.
     * Only works for channels that contain parameters.
     */
    void setParameters(Channel channel);
}
