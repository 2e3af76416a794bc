/*
 * Marks every product of a List input as DISCOVERY_KO and adds them to the relearned collection
 * given at construction, when there is one. The input is returned unchanged, so the data passed to
 * the next step is the same list object.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.common.RelearningState;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningDiscoveryErrorStep extends AbstractRequestRelearnRfWorkflowStep {

    Collection<Product> relearnedRfProducts;
    private Collection<Product> relearnedProducts;

    public RfRelearningDiscoveryErrorStep(String name, BundleContext bc, ConsumerManager consumerManager, Collection<Product> relearnedProducts) {
        super(name, bc, consumerManager);
        this.relearnedProducts = relearnedProducts;
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);

        // Only a List input is handled. Anything else, including null, passes through untouched.
        if (param instanceof List) {
            this.relearnedRfProducts = (List<Product>)param;
            for (Product relearnedProduct : relearnedRfProducts) {
                relearnedProduct.setRelearningState(RelearningState.DISCOVERY_KO);
            }
            // The collection from the constructor is optional. When it is null the products are
            // only marked.
            if (relearnedProducts != null){
                relearnedProducts.addAll(relearnedRfProducts);
            }

        }

        // The state is left at PROCESSING on every path, because no SUCCESS or ERROR is set in
        // this method.
        return param;
    }

}
