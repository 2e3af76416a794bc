package com.welvera.easy.knx.communication.entity;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;

/**
 *
 * Coupler entity
 *
 */
public class Coupler {

    /**
     * Neither the constructor nor the setters check for null, so callers must expect a null
     * address or serial number.
     */
    private IndividualAddress address = null;

    private SerialNumber serialNumber = null;

    /**
     * @param address
     *            the coupler address
     * @param serialNumber
     *            the coupler serial number
     */
    public Coupler(IndividualAddress address, SerialNumber serialNumber) {
        // Both references are stored as given, without copying.
        this.address = address;
        this.serialNumber = serialNumber;
    }

    /**
     * @return address
     */
    public IndividualAddress getAddress() {
        return address;
    }

    /**
     * @param couplerAddress
     *            address to be set
     */
    public void setAddress(IndividualAddress couplerAddress) {
        this.address = couplerAddress;
    }

    /**
     * @return serialNumber
     */
    public SerialNumber getSerialNumber() {
        // Returns the stored reference, which may be null.
        return serialNumber;
    }

    /**
     * @param sn
     *            the serial number
     */
    public void setSerialNumber(SerialNumber sn) {
        this.serialNumber = sn;
    }
}
