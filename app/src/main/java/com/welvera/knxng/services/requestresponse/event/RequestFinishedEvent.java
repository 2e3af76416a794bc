/*
 * Builds the OSGi event published when a request finishes, with a fixed topic and a property map
 * taken from the request and, when one is given, its response.
 */
package com.welvera.knxng.services.requestresponse.event;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class RequestFinishedEvent extends Event {

    public RequestFinishedEvent(Request request, Response response) {
        super("com/welvera/knxng/services/requestEvent/Request/FINISHED", getAttributesMap(request, response));
    }

    /**
     * The keys "id", "persist" and "product.id" are set for every request. "responseProperties" is
     * added only for a non-null response, and "requestErrorMode" only when the request has an
     * error mode, stored as its string form.
     */
    private static Map<String, Object> getAttributesMap(Request request, Response response) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", request.getId());
        params.put("persist", request.isPersist());
        params.put("product.id", request.getProductId());
        if (response != null)
            params.put("responseProperties", response.getProperties());
        if (request.getErrorMode() != null)
            params.put("requestErrorMode", request.getErrorMode().toString());
        return params;
    }

}
