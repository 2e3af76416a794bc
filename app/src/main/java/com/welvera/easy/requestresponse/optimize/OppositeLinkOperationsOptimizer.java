/*
 * Cancels pairs of opposite link operations on the same target. Keys come from
 * getPrimaryKeyWithoutType. When a supported request meets a stored request with the same key and
 * a different type, both are dropped. When the type is the same, the newer request replaces the
 * stored one. Unsupported requests are keyed by their id and pass through in order.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.optimization.RequestId;
import com.welvera.easy.optimization.RequestKeyFactoryWithoutType;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OppositeLinkOperationsOptimizer implements OptimizationStep {

    private RequestKeyFactoryWithoutType requestKeyFactory;

    private List<String>                 supportedRequests;

    public OppositeLinkOperationsOptimizer(List<String> supportedRequests, RequestKeyFactoryWithoutType requestKeyFactory) {
        this.requestKeyFactory = requestKeyFactory;
        this.supportedRequests = new ArrayList<String>(supportedRequests);
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        Map<Object, Request> map = new LinkedHashMap<Object, Request>();
        for (Request request : requests) {
            if (supportedRequests.contains(request.getType())) {
                RequestId requestId = requestKeyFactory.getPrimaryKeyWithoutType(request);

                // previous request with the same group address (add and remove link request)
                Request prevRequest = map.get(requestId);
                // Any differing type in the supported list counts as opposite. For example,
                // add(X), remove(X) leaves nothing. add(X), remove(X), add(X) leaves the last add,
                // because the removal empties that key. A same-type put keeps the first position.
                if ((prevRequest == null) || (prevRequest.getType().equals(request.getType()))) {
                    map.put(requestId, request);
                } else {
                    map.remove(requestId);
                }
            } else {
                // Unsupported requests use their own id as key, so they never cancel against link
                // keys.
                map.put(request.getId(), request);
            }
        }
        return map.values();
    }
}
