/*
 * Holds counts of associations, group addresses and serial numbers for a product. The association
 * and group address counts default to Integer.MAX_VALUE, and the serial number count defaults to
 * 0. ProductTablesWithCounters.getProductSize fills all three from its maps.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;

public class ProductSize {

    /**
     * The constructor keeps this default when given null.
     */
    private Integer nbAssociation = Integer.MAX_VALUE;

    /**
     * Contains the number of assigned group addresses.
     */
    private Integer nbGroupAddress = Integer.MAX_VALUE;

    private Integer nbSerialNumber = 0;

    public ProductSize() {

    }

    /**
     * A null association or group address count keeps the Integer.MAX_VALUE default, but
     * nbSerialNumber is stored exactly as given, including null.
     */
    public ProductSize(Integer nbAssociation, Integer nbGroupAddress, Integer nbSerialNumber) {

        if (nbAssociation != null) {
            this.nbAssociation = nbAssociation;
        }
        if (nbGroupAddress != null) {
            this.nbGroupAddress = nbGroupAddress;
        }
        this.nbSerialNumber = nbSerialNumber;
    }

    public Integer getNbAssociation() {
        return nbAssociation;
    }

    public void setNbAssociation(Integer nbAssociation) {
        this.nbAssociation = nbAssociation;
    }

    public Integer getNbGroupAddress() {
        return nbGroupAddress;
    }

    public void setNbGroupAddress(Integer nbGroupAddress) {
        this.nbGroupAddress = nbGroupAddress;
    }

    public Integer getNbSerialNumber() {
        return nbSerialNumber;
    }

    public void setNbSerialNumber(Integer nbSerialNumber) {
        this.nbSerialNumber = nbSerialNumber;
    }

    /**
     * Each call adds one group address and one association, and adds a serial number only for an
     * ExtendedGroupAddress. A count already at Integer.MAX_VALUE wraps to Integer.MIN_VALUE, and a
     * null count throws NullPointerException on unboxing.
     */
    public void increment(GroupAddress groupAddress) {
       nbGroupAddress++;
       nbAssociation++;
       if (groupAddress instanceof ExtendedGroupAddress) {
           nbSerialNumber++;
       }
    }

}
