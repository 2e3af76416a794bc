/*
 * Final pipeline step that copies the requests into a new list and sorts it with
 * LinkRequestComparator. Removals come first, then additions, then other requests, and nulls last.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SortLinkOperationsOptimizer implements OptimizationStep {

    private List<String> addRequestTypes;
    private List<String> removeRequestTypes;

    public SortLinkOperationsOptimizer(final List<String> addRequestTypes, final List<String> removeRequestTypes) {
        this.addRequestTypes = new ArrayList<String>(addRequestTypes);
        this.removeRequestTypes = new ArrayList<String>(removeRequestTypes);
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        // Type descending: we first remove unused links and then add new ones
        List<Request> requestsToSort = new ArrayList<Request>(requests);
        // Collections.sort is stable, so requests the comparator treats as equal keep the order
        // left by the earlier steps.
        Collections.sort(requestsToSort, new LinkRequestComparator(addRequestTypes, removeRequestTypes));
        return requestsToSort;
    }
}
