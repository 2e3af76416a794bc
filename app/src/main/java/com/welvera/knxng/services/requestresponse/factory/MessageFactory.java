package com.welvera.knxng.services.requestresponse.factory;

import com.welvera.knxng.services.requestresponse.entity.AbstractMessage;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageFactory {

    private static Logger logger = LoggerFactory.getLogger(MessageFactory.class);

    private MessageFactory() {

    }

    /**
     * Builds a request or a response from a stored map, choosing by properties.typeMessage.
     * Returns null when there is no inner map, no type, an unrecognised type, or a response map
     * that cannot be read.
     */
    public static AbstractMessage createMessage(Map<String, Object> properties, long id) {
        AbstractMessage o = null;
        Map<String, Object> propertiesOfMessage = (Map<String, Object>) properties.get("properties");
        if (propertiesOfMessage != null) {
            String typeMessage = (String) propertiesOfMessage.get("typeMessage");
            if (typeMessage == null)
                return null;
            else if (typeMessage.equals("request")) {
                // Writes the id into the caller's map before building, so the map passed in is
                // modified.
                properties.put("id", id);
                o = new RequestBuilder().buildFromMap(properties);
            } else if (typeMessage.equals("response")) {
                o = new Response(id);
                try {
                    o.fromMap(properties);
                } catch (PersistenceException e) {
                    logger.error("Could not update the message with the information of the map {}", properties, e);
                    o = null;
                }
            }
        }
        return o;
    }

}
