/*
 * Base for workflow steps that send a Request through the consumer manager and then block until an
 * OSGi event reports that request as finished, in error or with its product blacklisted.
 * Subclasses call processRequestSynchronously from their process method and set their state from
 * whether it throws. The default getNextStep then maps that state to the RF discovery ONSUCCESS or
 * ONERROR transition. The blocking event handler is created before the request is queued, and it
 * is keyed on the request id.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Class representing an workflow step. <br>
 * Requests are sent through the consumer manager and their result is awaited synchronously.
 */
public abstract class AbstractRequestWorkflowStep extends AbstractWorkflowStep {

	protected BundleContext bc;
	protected final ConsumerManager consumerManager;

	public AbstractRequestWorkflowStep(String name, BundleContext bc, ConsumerManager consumerManager) {
		super(name);
		this.bc = bc;
		this.consumerManager = consumerManager;
	}

	/**
	 * Any state other than SUCCESS, such as a step left in PROCESSING, takes the ONERROR
	 * transition and is forced to ERROR, so an unfinished step is reported as failed.
	 */
	public AbstractWorkflowStep getNextStep() {
		AbstractWorkflowStep nextStep = null;
		switch (getState()) {
    		case SUCCESS: {
    			nextStep = getStep(RfDiscoveryConditions.ONSUCCESS);
    			break;
    		}
    		default: {
    			nextStep = getStep(RfDiscoveryConditions.ONERROR);
    			setState(WorkflowStepState.ERROR);
    			break;
    		}
    	}
		return nextStep;
	}

	protected Map<String, Object> processRequestSynchronously(Request request) throws RfException {
		// Uses a default timeout of 300; subclasses pass shorter values such as 10, 15, 20 or 30.
		return processRequestSynchronously(request, 300);
	}
	
	@SuppressWarnings("unchecked")
	protected Map<String, Object> processRequestSynchronously(Request request, Integer timeOut) throws RfException {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", request.getId());
		// The handler listens for three topics and is built from a property map holding the
		// request id; it must exist before consumeWorkflow is called so that its events can be
		// collected.
		BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties,
				new String[]{"com/welvera/knxng/services/requestEvent/Request/FINISHED",
				"com/welvera/knxng/services/requestEvent/Request/ERROR",
				"com/welvera/knxng/services/product/ProductEvent/BLACKLISTED"});
        String errorMessage = "Error while treating the request ";
		try {
			// A false result means the request was not accepted into the queue; this becomes an
			// RfException rather than a null result.
			boolean offered = consumerManager.consumeWorkflow(request, timeOut);
			if (!offered) {
				logger.error("Could not add request {} to queue", request);
				throw new RfException(errorMessage + request, RfExceptionCode.UNKNOWN_ERROR);
			}
			blockingEventHandler.waitForBarrier(timeOut);
		} catch (EventNotReceivedException e)  {
            // No event within timeOut ends in an RfException that keeps the original exception as
            // its cause.
            logger.error("Could not process the request {}", request, e);
            throw new RfException(errorMessage + request, e, RfExceptionCode.UNKNOWN_ERROR);
		}
        // Only the first collected event is read. ERROR and BLACKLISTED both raise an RfException;
        // any other topic yields the responseProperties map, which is null when the event does not
        // carry that property.
        Event event = blockingEventHandler.getEvents().get(0);
        if ("com/welvera/knxng/services/requestEvent/Request/ERROR".equals(event.getTopic()) || "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED".equals(event.getTopic())) {
        	logger.error("The request {} came back in error", request);
        	throw new RfException(errorMessage + request, RfExceptionCode.UNKNOWN_ERROR);
		} else {
			return (Map<String, Object>) event.getProperty("responseProperties");
		}
	}
}
