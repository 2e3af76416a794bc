/*
 * Carries the parameters for one LinkService call: an individual address, a product profile, an
 * object index, a base offset, a transmit flag, and a mutable start index and DPT number.
 * Instances come only from the three static factories, which differ in how their arguments map
 * onto objectIndex and baseOffset and in whether a DPT number is given.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.ProductProfile;

public class LinkServiceContext {

    private final IndividualAddress individualAddress;

    private final ProductProfile productProfile;

    private final Integer objectIndex;

    private final Integer baseOffset;

    private final boolean transmit;

    /**
     * The constructor never sets this field, so it stays null until setStartIndex is called.
     */
    private Integer startIndex;

    private Integer dptNumber;

    /**
     * The fifth parameter is stored as dptNumber.
     */
    private LinkServiceContext(ProductProfile productProfile, IndividualAddress individualAddress, Integer objectIndex, Integer baseOffset,
            Integer dpNumber, boolean transmit) {
        this.individualAddress = individualAddress;
        this.objectIndex = objectIndex;
        this.baseOffset = baseOffset;
        this.productProfile = productProfile;
        this.dptNumber = dpNumber;
        this.transmit = transmit;
    }

    public Integer getObjectIndex() {
        return objectIndex;
    }

    public Integer getDptNumber() {
        return dptNumber;
    }

    public void setDptNumber(Integer dptNumber) {
        this.dptNumber = dptNumber;
    }

    public Integer getBaseOffset() {
        return baseOffset;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public IndividualAddress getIndividualAddress() {
        return individualAddress;
    }

    public ProductProfile getProductProfile() {
        return productProfile;
    }

    public static LinkServiceContext newLinkServiceContextForReadGroupAddress(ProductProfile productProfile,
            IndividualAddress destinationAddress, Integer destinationObjectIndex, Integer objectIndex, boolean transmit) {

        // The destinationObjectIndex argument becomes objectIndex and the objectIndex argument
        // becomes baseOffset. For example, passing 3 and 5 gives getObjectIndex() 3 and
        // getBaseOffset() 5. dptNumber stays null.
        return new LinkServiceContext(productProfile, destinationAddress, destinationObjectIndex, objectIndex, null, transmit);
    }

    public static LinkServiceContext newLinkServiceContextForAddOrDeleteGroupAddressService(ProductProfile productProfile,
            IndividualAddress destinationAddress, Integer destinationObjectIndex, Integer objectIndex, Integer dptNumber, boolean transmit) {
        // Maps the arguments the same way as the read factory, but also stores the given DPT
        // number.
        return new LinkServiceContext(productProfile, destinationAddress, destinationObjectIndex, objectIndex, dptNumber, transmit);
    }

    public static LinkServiceContext newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(ProductProfile productProfile,
            IndividualAddress destinationAddress, Integer objectIndex, Integer baseOffset, Integer dpNumber, boolean transmit) {
        // Unlike the other two factories, objectIndex and baseOffset go straight to the fields of
        // the same name.
        return new LinkServiceContext(productProfile, destinationAddress, objectIndex, baseOffset, dpNumber, transmit);
    }

    public boolean isTransmit() {
        return transmit;
    }
}
