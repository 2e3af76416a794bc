/*
 * Drops repeated requests, keeping only the last request for each key produced by the given
 * RequestKeyFactory among the supported types. Requests of other types are keyed by their own id
 * and pass through. A LinkedHashMap keeps the survivors in encounter order.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.optimization.RequestKeyFactory;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DuplicateOptimizer implements OptimizationStep {

    private final List<String>        supportedRequests;
    private final RequestKeyFactory   requestKeyFactory;

    public DuplicateOptimizer(final List<String> supportedRequests, RequestKeyFactory requestKeyFactory) {
        // Copies the list so later changes to the caller's list do not change which types are
        // deduplicated.
        this.supportedRequests = new ArrayList<String>(supportedRequests);
        this.requestKeyFactory = requestKeyFactory;
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        LinkedHashMap<Object, Request> results = new LinkedHashMap<Object, Request>();
        Iterator<Request> it = requests.iterator();

        while (it.hasNext()) {
            Request request = it.next();
            if (supportedRequests.contains(request.getType())) {
                Object id = requestKeyFactory.getPrimaryKey(request);
                // the previously inserted request is removed
                results.remove(id);
                // put alone would keep an existing key at its first position, so the remove before
                // it moves the survivor to where its last duplicate appeared. For example, A1, B,
                // A2 with A1 and A2 sharing a key yields B, A2.
                results.put(id, request);
            } else {
                results.put(request.getId(), request);
            }
        }
        return results.values();
    }
}
