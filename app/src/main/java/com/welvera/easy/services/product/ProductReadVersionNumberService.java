/*
 * Declares reading a version number from the product at an individual address on a given media,
 * with a default version passed in.
 */
package com.welvera.easy.services.product;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;

public interface ProductReadVersionNumberService {


    Integer readVersionNumber(final IndividualAddress individualAddress,
                               final MediaType media,
                               final Integer defaultVersion);


}
