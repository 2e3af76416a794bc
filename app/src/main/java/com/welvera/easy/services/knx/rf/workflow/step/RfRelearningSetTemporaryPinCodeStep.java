/*
 * Implements processProducts of AbstractRfRelearningSetTemporaryPinCodeStep by giving each product
 * in the given list the fixed temporary pincode constant. Products whose request succeeded are
 * collected and then appended to the collection given at construction, so that collection gains
 * exactly the products now set to the temporary pincode.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningSetTemporaryPinCodeStep extends AbstractRfRelearningSetTemporaryPinCodeStep {

    /**
     * Received from the caller and appended to by processProducts, never replaced.
     */
    private Collection<Product> products;

    public RfRelearningSetTemporaryPinCodeStep(String name, BundleContext bc, Collection<Product> products,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.products = products;
    }

    @Override
    void processProducts(List<Product> relearnedProducts) {
        List<Product> productsWithTempPinCode = new ArrayList<>();
        for (Product product : relearnedProducts) {
            Request request;
            try {
                request = RfRequestFactory.createSetPincodeRequest(
                        KnxCommunicationConstants.TEMPORARY_PINCODE, product,
                        product.getIndividualAddress());
                processRequestSynchronously(request, Integer.valueOf(30));
                // Reached only when the request did not throw, so failed products are left out.
                // For example, with three products and one failure, two are added.
                productsWithTempPinCode.add(product);
            } catch (RfException e) {
                logger.error("Could not execute the Set temporary Pincode request", e);
            }
        }
        // The collection is updated once after the loop, not per product, so it receives nothing
        // if the loop ends with an exception other than RfException.
        products.addAll(productsWithTempPinCode);
    }

}
