/*
 * Reads a product's DD2 as raw bytes through the injected KNX communicator. Any communicator
 * failure becomes a DDReaderException with UNKNOWN_ERROR and the original exception as the cause.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.address.exception.DiscoveryErrorCode;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.DD2ReaderService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the {@link DD2ReaderService}
 */
@Component
@Service
public class DD2ReaderServiceImpl implements DD2ReaderService {
    
    @Reference
    KnxCommunicator communicator;

    @Override
    public byte[] readDD2(IndividualAddress addr) throws DDReaderException {
        
        try {
            // No timeout is passed, so the read waits as long as the communicator's own default
            // allows. The byte array is returned as received.
            return communicator.readDD2 (addr);
        } catch (KnxCommunicatorException e) {
            throw new DDReaderException ("Error while reading DD2 from : "+addr.toString (), DiscoveryErrorCode.UNKNOWN_ERROR, e);
        }        
    }
	
    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(KnxCommunicator communicator) {
        // Only the instance currently held is cleared, so a late unbind after a rebind keeps the
        // newer communicator.
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }
}
