/*
 * Collects optional product criteria through chained with-methods; build then turns the criteria
 * that are set into a map keyed by property path, such as "product.media". A null criterion or an
 * empty id list is left out, so a builder with nothing set yields an empty map. Each setter
 * overwrites the previous value, so the last call for a criterion wins.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductFilterBuilder {

    private List<Long> ids;

    private MediaType mediaType;

    private ProductProfile productProfile;

    private Boolean isRfMixte;

    private SerialNumber serialNumber;

    private IndividualAddress individualAddress;

    private Boolean isRfUnidir;

    private RelearningState relearningState;

    public ProductFilterBuilder withIds(final List<Long> ids) {
        // The caller's list is kept as the same object and is put into the map by build, so
        // changing that list after this call changes the filter.
        this.ids = ids;
        return this;
    }

    /**
     * A null id keeps any list set earlier. A non-null id replaces it with a one-element list, so
     * withIds of [1, 2] followed by withId(3) filters on [3] only.
     */
    public ProductFilterBuilder withId(final Long id) {
        if (id != null) {
            ids = Arrays.asList(id);
        }
        return this;
    }

    public ProductFilterBuilder withMediaType(final MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public ProductFilterBuilder withProductProfile(final ProductProfile productProfile) {
        this.productProfile = productProfile;
        return this;
    }

    public ProductFilterBuilder withRfMixte(final Boolean isRfMixte) {
        this.isRfMixte = isRfMixte;
        return this;
    }

    public ProductFilterBuilder withSerialNumber(final SerialNumber sn) {
        this.serialNumber = sn;
        return this;
    }

    public ProductFilterBuilder withIndividualAddress(final IndividualAddress ia) {
        this.individualAddress = ia;
        return this;
    }

    /**
     * Takes a primitive boolean, so after this call the field is never null, and build adds
     * product.isRfUnidir even when the value is false.
     */
    public ProductFilterBuilder withRfUnidir(final boolean isRfUnidir) {
        this.isRfUnidir = isRfUnidir;
        return this;
    }

    public ProductFilterBuilder withRelarningState(final RelearningState relearningState) {
        this.relearningState = relearningState;
        return this;
    }

    public Map<String, Object> build() {
        Map<String, Object> filter = new HashMap<>();
        if (ids != null && !ids.isEmpty()) {
            filter.put("product.id", ids);
        }
        if (mediaType != null) {
            filter.put("product.media", mediaType);
        }
        if (productProfile != null) {
            filter.put("product.profile", productProfile);
        }
        if (isRfMixte != null) {
            filter.put("product.isRfMixte", isRfMixte);
        }
        if (serialNumber != null) {
            filter.put("product.serialNumber", serialNumber);
        }
        if (individualAddress != null) {
            filter.put("product.individualAddress", individualAddress);
        }
        if (isRfUnidir != null) {
            filter.put("product.isRfUnidir", isRfUnidir);
        }
        if (relearningState != null) {
            // Unlike every other key in this map, this one has no "product." prefix.
            filter.put("relearningState", relearningState);
        }
        return filter;
    }
}
