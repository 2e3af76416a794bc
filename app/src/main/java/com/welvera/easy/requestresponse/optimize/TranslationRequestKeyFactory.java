/*
 * Keys translation requests by the pair of RF extended group address and TP group address read
 * from the request's properties. getPrimaryKey adds the type, for duplicate removal.
 * getPrimaryKeyWithoutType omits it, so a write and a remove on the same address pair can meet in
 * OppositeLinkOperationsOptimizer.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.optimization.RequestId;
import com.welvera.easy.optimization.RequestKeyFactoryWithoutType;
import com.welvera.easy.optimization.TranslationRequestId;
import com.welvera.easy.optimization.TranslationRequestIdWithoutType;
import com.welvera.knxng.services.requestresponse.entity.Request;

public class TranslationRequestKeyFactory implements RequestKeyFactoryWithoutType {

    @Override
    public RequestId getPrimaryKey(Request request) {
        // A null request gives a null key here. getPrimaryKeyWithoutType has no such check and
        // would throw on null.
        if (request == null) {
            return null;
        }

        return new TranslationRequestId(getRfAddress(request), getTpAddress(request), request.getType());

    }

    @Override
    public RequestId getPrimaryKeyWithoutType(Request request) {
        return new TranslationRequestIdWithoutType(getRfAddress(request), getTpAddress(request));
    }

    /**
     * Reads the "tpGroupAddress" property as a String and always parses it as a plain
     * GroupAddress. It is protected, so a subclass may read the address differently.
     */
    protected GroupAddress getTpAddress(Request request) {
        String address = (String) request.getProperty("tpGroupAddress");
        return new GroupAddress(address);
    }

    protected ExtendedGroupAddress getRfAddress(Request request) {
        // Reads the "rfGroupAddress" property as a String and always parses it as an
        // ExtendedGroupAddress.
        String address = (String) request.getProperty("rfGroupAddress");
        return new ExtendedGroupAddress(address);
    }

}
