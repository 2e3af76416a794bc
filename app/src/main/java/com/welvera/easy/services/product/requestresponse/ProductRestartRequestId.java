/*
 * Identifies a product restart request by its type, product id and priority. equals and hashCode
 * are both built on those same three fields, so equal ids always hash alike.
 */
package com.welvera.easy.services.product.requestresponse;

import com.google.common.base.Objects;
import com.welvera.easy.optimization.RequestId;

public class ProductRestartRequestId implements RequestId {

    private final String type;
    private final Long productId;
    private final Integer priority;
    public ProductRestartRequestId(String type, Long productId, Integer priority) {
        super();
        this.type = type;
        this.productId = productId;
        this.priority = priority;
    }
    @Override
    public int hashCode() {
        // Guava hashes the fields in this order and accepts nulls, so any of the three may be
        // null.
        return Objects.hashCode( productId, priority, type);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also admits subclass instances, which are then compared by the same three
        // fields.
        if (!(obj instanceof ProductRestartRequestId))
            return false;
        ProductRestartRequestId other = (ProductRestartRequestId) obj;
        return 
                Objects.equal(this.productId, other.productId) &&
                Objects.equal(this.priority, other.priority) && 
                Objects.equal(this.type, other.type);
    }

    
}
