package com.welvera.easy.product;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;

/**
 * Product implementation whose profile is always FEC, whichever constructor is used. Each
 * constructor sets the profile after any super call, so FEC replaces whatever the super
 * constructor set.
 */
public final class FecProduct extends ProductImpl {

    private static final long serialVersionUID = -6227625327346169131L;

    public FecProduct() {
        setProfile(ProductProfile.FEC);
    }

    public FecProduct(Product product) {
        super(product);
        setProfile(ProductProfile.FEC);
    }

    public FecProduct(SerialNumber serialNumber, MediaType media) {
        super(serialNumber, media);
        setProfile(ProductProfile.FEC);
    }

}
