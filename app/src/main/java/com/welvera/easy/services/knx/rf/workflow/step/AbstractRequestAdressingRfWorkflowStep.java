package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.services.workflow.RfAddressingConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Class representing an workflow step. <br>
 * The next step is chosen from the RF addressing conditions.
 */
public abstract class AbstractRequestAdressingRfWorkflowStep extends
		AbstractRequestWorkflowStep {
	
	public AbstractRequestAdressingRfWorkflowStep(String name,BundleContext bc,ConsumerManager consumerManager) {
		super(name,bc,consumerManager);
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
    	AbstractWorkflowStep nextStep = null;
    	switch (getState()) {
    		case SUCCESS:{
    			nextStep = getStep(RfAddressingConditions.ONSUCCESS); //transition basée sur le statut de la step et non pas sur une condition (result par ex)
    			break;
    		}
    		default:{
    			nextStep = getStep(RfAddressingConditions.ONERROR);
    		}
    	}
    	return nextStep;
	}
}
