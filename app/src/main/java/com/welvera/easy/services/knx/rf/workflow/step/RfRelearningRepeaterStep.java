/*
 * For each repeatable product from the previous step, asks the device whether it acts as a
 * repeater and records the answer on the product. Products are changed in place and the same list
 * is returned, so later steps see the updated repeater flags. Failures for single products are
 * only logged, and the step ends in SUCCESS even for null or empty input.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class RfRelearningRepeaterStep extends AbstractRequestRelearnRfWorkflowStep {
    
    public RfRelearningRepeaterStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        // The cast accepts null, but a non-List param raises ClassCastException here.
        Collection<Product> relearnedRfProducts = (List<Product>)param;
        if(!CollectionUtils.isNullOrEmpty(relearnedRfProducts)){
            for(Product product : relearnedRfProducts){
                // Products that are not repeatable are passed on without a request and keep their
                // current repeater value.
                if(product.isRepeatable()){
                    sendRequest(product);
                }
            }
        }
        setState(WorkflowStepState.SUCCESS);
        return relearnedRfProducts;
    }

    private void sendRequest(Product product) {
        Request request = RfRequestFactory.createReadRepeaterRequest(product);
        try {
            // Sent with 10 as the wait argument. An RfException only skips this product.
            Map<String, Object> props = processRequestSynchronously(request, Integer.valueOf(10));
            // The repeater flag is updated only when a non-empty reply arrives. Otherwise the
            // product keeps its previous value.
            if (props != null && !props.isEmpty()) {
                boolean isRepeater = ((Boolean) props.get("repeater")).booleanValue();
                product.setRepeater(isRepeater);
            }
        } catch (RfException e) {
            logger.error("Error during relearning Repeater request of product " + product.getId(), e);
        }
    }

}
