/*
 * Pins the product profile to SEC, so subclasses only supply the media type and frame handling.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.common.ProductProfile;

public abstract class AbstractSecDiscovery extends AbstractProfileDiscovery {

  @Override
  public ProductProfile getproductProfile() {
    return ProductProfile.SEC;
  }

}
