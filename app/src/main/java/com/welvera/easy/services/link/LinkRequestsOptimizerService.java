/*
 * Takes a collection of requests and returns an optimized collection of requests in their place.
 */
package com.welvera.easy.services.link;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;

public interface LinkRequestsOptimizerService {

    public Collection<Request> optimize(Collection<Request> requests);

}
