/*
 * Rejects null requests and any instance of PoisonRequest or its subclasses. The request filter
 * appends this predicate to every predicate list it builds.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.PoisonRequest;
import com.welvera.knxng.services.requestresponse.entity.Request;

public class NonPoisonRequestPredicate implements Predicate<Request> {

    @Override
    public boolean apply(Request input) {
        if (input == null)
            return false;
        return !(input instanceof PoisonRequest);
    }
}
