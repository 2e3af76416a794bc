/*
 * Sets the coupler's install pincode on every product of the collection given at construction, one
 * synchronous request per product. The input param is ignored and null is returned, so this step
 * passes no data on. A failure on one product is logged and the loop moves on to the next one. The
 * step reports ERROR only when the collection is null or empty, and SUCCESS otherwise, even if
 * every request failed.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Collection;

import org.osgi.framework.BundleContext;

public class RfRelearningSetPinCodeStep extends AbstractRequestRelearnRfWorkflowStep {

    private Collection<Product> relearnedRfProducts;
    private KnxCouplerService couplerService;

    public RfRelearningSetPinCodeStep(String name, BundleContext bc, Collection<Product> relearnedRfProducts, KnxCouplerService couplerService, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.relearnedRfProducts = relearnedRfProducts;
        this.couplerService = couplerService;
    }

    @Override
    public Object process(Object param) {

        setState(WorkflowStepState.PROCESSING);
        if (!CollectionUtils.isNullOrEmpty(relearnedRfProducts)){
            for (Product product : relearnedRfProducts) {
                Request request;
                try {
                    // Building and sending the request share one try, so a failure in either only
                    // skips this product. The pincode is fetched again for each product.
                    request = RfRequestFactory.createSetPincodeRequest(couplerService.getInstallPinCode(), product, product.getIndividualAddress());
                    // Sent with 30 as the wait argument.
                    processRequestSynchronously(request, Integer.valueOf(30));
                } catch (RfException e) {
                    logger.error("Could not execute the SetPincode request", e);
                }
            }
            setState(WorkflowStepState.SUCCESS);
        }else{
            // An empty collection counts as an error here, unlike the other relearning steps in
            // this package, which succeed on empty input.
            setState(WorkflowStepState.ERROR);
        }
        
        return null;
    }

}
