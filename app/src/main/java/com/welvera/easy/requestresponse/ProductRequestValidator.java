/*
 * Request validator for the given request types whose only addition is a key-to-class lookup
 * installed at construction.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRequestValidator extends AbstractRequestValidator{

    /**
     * Builds a new mutable map on each call, pairing the property keys IndividualAddress and
     * SerialNumber with their classes.
     */
    private Map<String, Class<?>> initMap(){
        Map<String, Class<?>> map = new HashMap<>();
        map.put("IndividualAddress", IndividualAddress.class);
        map.put("SerialNumber", SerialNumber.class);
        return map;
    }
    
    public ProductRequestValidator(List<String> supportedRequests) {
        super(supportedRequests);
        // Assigned after super(...) returns, so the inherited map field holds this lookup from
        // construction onward.
        map = initMap();
    }

}
