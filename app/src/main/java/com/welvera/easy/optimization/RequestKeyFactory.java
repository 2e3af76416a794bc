package com.welvera.easy.optimization;

import com.welvera.knxng.services.requestresponse.entity.Request;

/**
 * The key types defined alongside compare by value, not identity.
 */
public interface RequestKeyFactory {

    /**
     * Returns the key for a request.
     */
    public RequestId getPrimaryKey(Request request);
}
