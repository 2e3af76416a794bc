/*
 * Group address repository tied to one media type, product profile and ETS mode, so an
 * installation can be matched to the repository meant for it.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;

public class SpecificGroupAddressRepository extends GenericGroupAddressRepository {

    private MediaType mediaType;
    private ProductProfile productProfile;
    private boolean isETSMode = true;

    public SpecificGroupAddressRepository(MediaType mediaType, ProductProfile productProfile, boolean isETSMode, ContinuousTreeSetWithRange continuousTreeSetWithRange) {
        super(continuousTreeSetWithRange);
        this.mediaType = mediaType;
        this.productProfile = productProfile;
        this.isETSMode = isETSMode;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public ProductProfile getProductProfile() {
        return productProfile;
    }

    public boolean isETSMode() {
        return isETSMode;
    }

    /**
     * Media type and ETS mode must match exactly, while a repository built with a null profile
     * matches any profile. A null media type or profile argument throws NullPointerException,
     * because equals is called on the argument.
     */
    public boolean isMatching(MediaType mediaType, ProductProfile productProfile, boolean isInstallationInETSMode) {
        boolean isMatching = mediaType.equals(getMediaType());
        isMatching &= productProfile.equals(getProductProfile()) || getProductProfile() == null;
        isMatching &= (isInstallationInETSMode == isETSMode());
        return isMatching;
    }
}
