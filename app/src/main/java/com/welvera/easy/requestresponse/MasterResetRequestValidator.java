/*
 * Validates master reset requests against the supported type list and declares that the
 * IndividualAddress property is expected to be an IndividualAddress.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterResetRequestValidator extends AbstractRequestValidator {

    private Map<String, Class<?>> initMap() {
        final Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("IndividualAddress", IndividualAddress.class);
        return map;
    }

    public MasterResetRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
         // The inherited map is assigned after the superclass constructor has run, so it is in
         // place before validate is called.
         map = initMap();
    }
}
