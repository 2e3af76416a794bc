/*
 * Keys a product restart request for deduplication. It combines the request type, the value under
 * "product.id" and the request priority into a ProductRestartRequestId.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.optimization.RequestId;
import com.welvera.easy.optimization.RequestKeyFactory;
import com.welvera.easy.services.product.requestresponse.ProductRestartRequestId;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Map;

public class ProductRestartRequestKeyFactory implements RequestKeyFactory {

    @Override
    public RequestId getPrimaryKey(Request request) {
        Map<String, Object> properties = request.getProperties();
        // The value must be a Long; an Integer there would throw ClassCastException, while a
        // missing entry gives null.
        Long productId = (Long) properties.get("product.id");

        return new ProductRestartRequestId(request.getType(), productId, request.getPriority());
    }

}
