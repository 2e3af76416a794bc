/*
 * Validates a discovered product by requiring only that its serial number is not null; no other
 * field is checked.
 */
package com.welvera.easy.services.productdiscovery.validation.impl;

import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.osgi.fw.utils.validation.Preconditions;
import com.welvera.osgi.fw.utils.validation.Validator;

/**
 * {@link Validator} for {@link DiscoveredProduct} instances.
 * 
 */
public class DiscoveredProductValidator implements Validator<DiscoveredProduct> {

  @Override
  public void validate(DiscoveredProduct target) {
    // A null target fails here with a NullPointerException before the precondition check runs.
    checkSerialNumber(target.getSerialNumber());
  }

  private void checkSerialNumber(SerialNumber serial) {
    final String message = "serial number";
    Preconditions.getInstance().checkNotNull(message, serial);
  }

}
