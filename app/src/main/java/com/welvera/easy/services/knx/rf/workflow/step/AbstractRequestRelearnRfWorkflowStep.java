package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.services.workflow.RfRelearningConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import org.osgi.framework.BundleContext;

/**
 * Class representing an workflow step. <br>
 * The next step is chosen from the RF relearning conditions.
 */
public abstract class AbstractRequestRelearnRfWorkflowStep extends
		AbstractRequestWorkflowStep {
	
	public AbstractRequestRelearnRfWorkflowStep(String name,BundleContext bc,ConsumerManager consumerManager) {
		super(name,bc,consumerManager);
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
    	AbstractWorkflowStep nextStep = null;
    	switch (getState()) {
    		case SUCCESS:{
    			nextStep = getStep(RfRelearningConditions.ONSUCCESS); //transition basée sur le statut de la step et non pas sur une condition (result par ex)
    			break;
    		}
    		default:{
    			nextStep = getStep(RfRelearningConditions.ONERROR);
    		}
    	}
    	return nextStep;
	}
}
