/*
 * Takes a collection of requests and answers hasEnoughSpace with a Long value.
 */
package com.welvera.easy.services.link;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;

public interface ProductCapacityService {

    public Long hasEnoughSpace(Collection<Request> requests);
}
