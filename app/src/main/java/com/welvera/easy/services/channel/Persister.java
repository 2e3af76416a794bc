/*
 * Declares a single persist step for a collection of requests, failing with AddressingException.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;

public interface Persister {
    void persist(Collection<Request> requests) throws AddressingException;
}
