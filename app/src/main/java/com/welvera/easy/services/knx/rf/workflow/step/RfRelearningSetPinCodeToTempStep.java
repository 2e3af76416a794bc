/*
 * Implements processProducts of AbstractRfRelearningSetTemporaryPinCodeStep by setting the
 * coupler's install pincode on each product in the given list. Each product gets its own
 * synchronous request with 30 as the wait argument. A failed request is only logged, so the
 * remaining products are still handled.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningSetPinCodeToTempStep extends AbstractRfRelearningSetTemporaryPinCodeStep {

    private KnxCouplerService couplerService;

    public RfRelearningSetPinCodeToTempStep(String name, BundleContext bc, KnxCouplerService couplerService, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.couplerService = couplerService;
    }

    @Override
    void processProducts(List<Product> relearnedProducts) {
        // The list must not be null, since the for-each loop dereferences it. An empty list sends
        // nothing.
        for (Product product : relearnedProducts) {
            Request request;
            try {
                // The pincode is fetched from the coupler service for each product rather than
                // once, so each request uses the value returned at that moment.
                request = RfRequestFactory.createSetPincodeRequest(couplerService.getInstallPinCode(), product, product.getIndividualAddress());
                processRequestSynchronously(request, Integer.valueOf(30));
            } catch (RfException e) {
                logger.error("Could not execute the SetPincode request", e);
            }
        }

    }

}
