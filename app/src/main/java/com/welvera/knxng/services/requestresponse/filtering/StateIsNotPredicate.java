/*
 * Matches requests whose state differs from the MessageState given at construction, for the
 * "stateIsNot" key. A null request never matches, while a request with a null state does, because
 * equals is called on the stored value.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;

public class StateIsNotPredicate implements Predicate<Request> {

    private final MessageState type;

    public StateIsNotPredicate(MessageState type) {
        this.type = type;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null)
            return false;
        return !type.equals(input.getState());
    }

}
