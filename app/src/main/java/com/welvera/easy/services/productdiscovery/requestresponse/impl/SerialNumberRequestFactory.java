/*
 * Builds request-response Requests of type SERIAL_NUMBER_DISCOVERY that carry raw cEMI frames
 * under the FRAMES property, grouped by KNX medium. SerialNumberRequestProvider is registered for
 * that type and sends the frames. createSerialNumberRequest validates its inputs, sets fixed
 * builder options and derives the group name from the medium through getGroup.
 */
package com.welvera.easy.services.productdiscovery.requestresponse.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.Collection;

/**
 * This class provides some functionality for creating serial number requests
 *
 */
public class SerialNumberRequestFactory {

    /**
     * Prevent this class from being instantiated.
     */
    private SerialNumberRequestFactory() {
    }

    /**
     * Throws ValidationException for a null medium or null frames. An empty collection passes and
     * gives a request with nothing to send.
     */
    public static Request createSerialNumberRequest(MediaType media, Collection<cEMI> frames) {
        if(media == null){
            throw new ValidationException("mediaType", "The mediaType is null");
        }
        if(frames == null){
            throw new ValidationException("frames", "The frames list is null");
        }

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false);
        requestBuilder.withSkipDownloadableItem(true);
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withGroup(getGroup(media));
        // The collection is stored as given. The provider later reads it back under the same key
        // and casts it to Collection<cEMI>.
        requestBuilder.withProperty(SerialNumberRequestConstants.FRAMES, frames);
        // This type must appear in the provider's supportedRequests property, or the provider's
        // validation rejects the request.
        requestBuilder.withType(SerialNumberRequestConstants.SERIAL_NUMBER_DISCOVERY);
        requestBuilder.withState(MessageState.IDLE);

        return requestBuilder.build();
    }

    /**
     * Retrieve the correct request group for the given KNX medium.
     *
     * @param mediaType the KNX medium
     * @return the correct request group for the KNX medium
     */
    private static String getGroup(MediaType mediaType) {
        String[] ids = {mediaType.toString()};
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }
}
