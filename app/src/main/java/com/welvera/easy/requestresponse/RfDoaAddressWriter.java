/*
 * Adapts an RfAddressingService to the RfAddressWriter interface for domain addresses:
 * writeAddress forwards to writeDoA and checkAddress to checkDoA. Serial number and individual
 * address are passed through unchanged, and RfException reaches the caller.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.address.RfAddressWriter;
import com.welvera.easy.services.address.RfAddressingService;

public class RfDoaAddressWriter implements RfAddressWriter {

    /**
     * Supplied once at construction and used by both methods.
     */
    private RfAddressingService rfAddressingService;
    
    public RfDoaAddressWriter(RfAddressingService rfAddressingService) {
        this.rfAddressingService = rfAddressingService;
    }

    @Override
    public void writeAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
        rfAddressingService.writeDoA(serialNumber, individualAddress);
    }

    @Override
    public boolean checkAddress(SerialNumber serialNumber, IndividualAddress individualAddress)
            throws RfException {
        return rfAddressingService.checkDoA(serialNumber, individualAddress);
    }
    

}
