/*
 * Matches requests whose group, as read by EasyGroupFormatter.containsProduct, includes the given
 * product id. It backs the "group_contains_product_only" key, and null requests never match.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

public class RequestGroupContainsProductPredicate implements Predicate<Request> {

    private Long productId;

    public RequestGroupContainsProductPredicate(Long productId) {
        this.productId = productId;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null)
            return false;
        return EasyGroupFormatter.containsProduct(input.getGroup(), productId);
    }
}
