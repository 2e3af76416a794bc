/*
 * Builds the key that DuplicateOptimizer uses to spot repeated channel requests. getPrimaryKey
 * first runs ChannelRequestPropertiesProcessor over the request to fill in its properties. It then
 * reads the individual address, the channel index and the parameter map. It takes object index,
 * property id and start index from the parameter that sorts first under
 * ParameterStartIndexComparator. These values, plus the request type and the parameter count, go
 * into a ChannelRequestId.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.parameters.ParameterStartIndexComparator;
import com.welvera.easy.link.Link;
import com.welvera.easy.optimization.RequestId;
import com.welvera.easy.optimization.RequestKeyFactory;
import com.welvera.easy.requestresponse.ChannelRequestPropertiesProcessor;
import com.welvera.easy.services.channel.requestresponse.ChannelRequestId;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRequestKeyFactory implements RequestKeyFactory {

    private static final Logger LOGGER                                 = LoggerFactory.getLogger(Link.class);

    private ChannelRequestPropertiesProcessor channelRequestPropertiesProcessor;

    public ChannelRequestKeyFactory() {

        this.channelRequestPropertiesProcessor = new ChannelRequestPropertiesProcessor();
    }

    @Override
    public RequestId getPrimaryKey(Request request) {

        try {
            // The processor must run before the properties are read, because the keys below are
            // read from the map it fills in.
            channelRequestPropertiesProcessor.process(request);
        } catch (PersistenceException e) {
            // A persistence failure is only logged and the key is still built. Entries the
            // processor would have added are then absent, so the matching ChannelRequestId fields
            // end up null.
            LOGGER.error("Impossible to process channel request", e);
        }

        Map<String, Object> properties = request.getProperties();
        IndividualAddress individualAddress = (IndividualAddress) properties.get("individualAddress");
        // Unchecked cast: the map stored under "channel.params" is assumed to hold Parameter
        // values keyed by String.
        Map<String, Parameter> parameters = (Map<String, Parameter>) properties.get("channel.params");
        Integer channelIndex = (Integer) properties.get("channelIndex");

        Parameter firstParameter = null;
        if (parameters != null && !parameters.isEmpty()) {
            // Sorts a copy of the map values, so the request's own map is left untouched. A map
            // has no order of its own to take a first element from.
            List<Parameter> params = new ArrayList<Parameter>(parameters.values());
            Collections.sort(params, new ParameterStartIndexComparator());
            firstParameter = params.get(0);
        }

        // Keeps a missing map apart from an empty one. With no map, nbParams is null; with an
        // empty map it is 0, while firstParameter stays null in both cases.
        Integer nbParams = (parameters != null) ? parameters.size() : null;

        Integer objectIndex = null;
        Integer propertyId = null;
        Integer startIndex = null;
        if (firstParameter != null) {
            objectIndex = firstParameter.getObjectIndex();
            propertyId = firstParameter.getPropertyID();
            startIndex = firstParameter.getStartIndex();
        }

        return new ChannelRequestId(request.getType(), individualAddress, channelIndex, objectIndex, propertyId,
                startIndex, nbParams);
    }

}
