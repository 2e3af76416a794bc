/*
 * Contract that writes an individual address to the device with a given serial number and checks
 * that assignment. Both calls can throw RfException.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;

public interface RfAddressWriter {

    void writeAddress(final SerialNumber serialNumber, final IndividualAddress individualAddress) throws RfException;
    
    boolean checkAddress(final SerialNumber serialNumber, final IndividualAddress individualAddress) throws RfException;
}
