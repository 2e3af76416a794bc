/*
 * Builds the filter map that the resource filters accept, with the key "id" mapped to a
 * one-element list of that id.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.welvera.knxng.services.requestresponse.entity.AbstractMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FilterUtils {

    private FilterUtils() {
    }

    public static Map<String, Object> getIdFilter(final AbstractMessage message) {
        Map<String, Object> filter = new HashMap<>();
        // For a null message or id the map stays empty. The downloadable-item filter then builds
        // no predicates, and the request filter builds only the non-poison check.
        if (message != null)
            filter.put("id", Arrays.asList(message.getId()));
        return filter;
    }

    public static Map<String, Object> getIdFilter(final Long id) {
        Map<String, Object> filter = new HashMap<>();
        if (id != null)
            filter.put("id", Arrays.asList(id));
        return filter;
    }
}
