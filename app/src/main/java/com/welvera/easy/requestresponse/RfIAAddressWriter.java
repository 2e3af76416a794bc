/*
 * Adapts an RfAddressingService to the RfAddressWriter interface for individual addresses:
 * writeAddress forwards to writeIndividualAddress and checkAddress to checkIndividualAddress.
 * Arguments are passed through unchanged, and RfException is left to the caller.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.address.RfAddressWriter;
import com.welvera.easy.services.address.RfAddressingService;

public class RfIAAddressWriter implements RfAddressWriter {

    /**
     * Supplied once at construction; checkAddress returns the service's check result exactly as
     * given.
     */
    private RfAddressingService rfAddressingService;
    
    public RfIAAddressWriter(RfAddressingService rfAddressingService) {
        this.rfAddressingService = rfAddressingService;
    }

    @Override
    public void writeAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
        rfAddressingService.writeIndividualAddress(serialNumber, individualAddress);
    }

    @Override
    public boolean checkAddress(SerialNumber serialNumber, IndividualAddress individualAddress)
            throws RfException {
        return rfAddressingService.checkIndividualAddress(serialNumber, individualAddress);
    }
    

}
