/*
 * Puts the RF products into programming mode, but only when the previous step passed in a
 * non-empty list of discovered products. The same list is handed on to the next step, so this step
 * sits in the middle of the discovery chain without consuming its data.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.List;

import org.osgi.framework.BundleContext;

public class SetProductsInProgModeStep extends AbstractRequestWorkflowStep {
   

    public SetProductsInProgModeStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @Override
    public Object process(Object param) {

        setState(WorkflowStepState.PROCESSING);
        
        // The request is built on every call, even when it ends up not being sent.
        Request request = ProductRequestFactory.createPutRfProductsInProgModeRequest();
        List<Product> discoveredProducts = null;
        // Any parameter that is not a List leaves discoveredProducts null, which the check below
        // treats the same as an empty list.
        if(param instanceof List<?>) {
        	discoveredProducts = (List<Product>) param;
        }
 
        try {
        	// With no products the request is skipped, and the step still reports SUCCESS.
        	if (!CollectionUtils.isNullOrEmpty(discoveredProducts)) {
        	processRequestSynchronously(request);
        	}
            setState(WorkflowStepState.SUCCESS);
        } catch ( RfException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("Could not execute the createPutRfProductsInProgModeRequest request", e);
        }

        // The list is returned unchanged even after an ERROR, so later steps still receive the
        // products.
        return discoveredProducts;
    }

}
