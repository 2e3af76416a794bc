/*
 * Contract for one step that turns a collection of requests into a new collection.
 */
package com.welvera.easy.optimization;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;

public interface OptimizationStep {

    public Collection<Request> optimize(Collection<Request> requests);
}
