package com.welvera.easy.optimization;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Optimization step that drops every request whose type is in a given list of names.
 */
public class RequestCleaner implements OptimizationStep {

    private final List<String> requestsToRemove;

    public RequestCleaner(List<String> requestsToRemove) {
        // The list is copied, so later changes to the caller's list do not affect which types are
        // removed.
        this.requestsToRemove = new ArrayList<>(requestsToRemove);
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        // The results go into a HashSet, so order is lost and requests that are equal collapse
        // into one. For example, removing ["A"] from requests typed A, B, B keeps a single B only
        // if the two B requests are equal.
        Collection<Request> results = new HashSet<>();
        for (Request request : requests) {
            if (!requestsToRemove.contains(request.getType())) {
                results.add(request);
            }
        }
        return results;
    }

}
