/*
 * Reads a product's DD0 through the KNX communicator, choosing the timeout by whether the consumer
 * manager is busy. Communicator failures are wrapped in a DDReaderException with UNKNOWN_ERROR.
 * Both collaborators are injected references swapped through their bind/unbind pairs.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.address.exception.DiscoveryErrorCode;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.DD0ReaderService;
import com.welvera.knxng.services.requestresponse.ConsumerManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the {@link DD0ReaderService}
 */
@Component
@Service
public class DD0ReaderServiceImpl implements DD0ReaderService {
    
    /**
     * Timeout in milliseconds for reads made while the consumer manager is not busy.
     */
    private static final long TIME_OUT=500;
    
    @Reference
    private KnxCommunicator communicator;
    
    @Reference
    private ConsumerManager consumerManager;

    @Override
    public DD0 readDD0(IndividualAddress addr) throws DDReaderException {
        
        try {
            // When the consumer manager reports busy, the overload without a timeout is used
            // instead of the 500 ms limit, which leaves the wait to the communicator's own
            // setting.
            if(consumerManager.isBusy()) {
                return communicator.readDD0 (addr);
            }
            return communicator.readDD0 (addr, TIME_OUT);
        } catch (KnxCommunicatorException e) {
            // Keeps the original exception as the cause. The message calls addr.toString(), so
            // addr must be non-null here.
            throw new DDReaderException ("Error while reading DD0 from : "+addr.toString (), DiscoveryErrorCode.UNKNOWN_ERROR, e);
        }        
    }
    
	protected void bindCommunicator(KnxCommunicator communicator){
		this.communicator = communicator;
	}
	
	protected void unbindCommunicator(KnxCommunicator communicator){
		if(this.communicator == communicator){
			this.communicator = null ;
		}
	}
	
	protected void bindConsumerManager(ConsumerManager consumerManager){
		this.consumerManager = consumerManager;
	}
	
	protected void unbindConsumerManager(ConsumerManager manager){
		if(this.consumerManager == manager){
			this.consumerManager = null ;
		}
	}

}
