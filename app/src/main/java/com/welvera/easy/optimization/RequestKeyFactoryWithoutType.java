package com.welvera.easy.optimization;

import com.welvera.knxng.services.requestresponse.entity.Request;

/**
 * The WithoutType key classes likewise leave type out of equals and hashCode.
 */
public interface RequestKeyFactoryWithoutType extends RequestKeyFactory{

    /**
     * Returns the key for a request without taking account of the request type
     */
    public RequestId getPrimaryKeyWithoutType(Request request);

}
