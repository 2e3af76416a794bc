/*
 * Matches requests whose id appears in a list given at construction. Null requests never match.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.List;

public class RequestIdPredicate implements Predicate<Request> {

    private List<Long> ids;

    public RequestIdPredicate(List<Long> ids) {
        // The list is copied, so changes the caller makes to it afterwards do not change which ids
        // match.
        this.ids = new ArrayList<Long>(ids);
    }

    @Override
    public boolean apply(Request input) {
        if (input == null)
            return false;

        return ids.contains(input.getId());
    }

}
