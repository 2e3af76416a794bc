/*
 * Fetches the relearn results from the coupler and merges the products found with those passed in
 * from the previous step. The merge goes through a HashSet, so products that are equal by
 * Product.equals appear once and the returned list has no guaranteed order. On an RfException the
 * step is marked ERROR but still returns the input products, so the workflow keeps what it already
 * had.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class RfRelearningReadResultsStep extends AbstractRequestRelearnRfWorkflowStep {

    public RfRelearningReadResultsStep(String name, BundleContext bc, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);

        // A non-List or null param starts an empty set. For example, a null input with a response
        // of two distinct products yields a list of those two.
        Set<Product> discoveredRfProducts = param instanceof List ? new HashSet<Product>((List<Product>)param) : new HashSet<Product>();
        Request request = RfRequestFactory.createReadRelearnResultsRequest();

        try {
            // The synchronous helper is called with 10 as the wait argument and throws RfException
            // when the request fails.
            Map<String, Object> results = processRequestSynchronously(request, Integer.valueOf(10));
            discoveredRfProducts.addAll((List<Product>)results.get("product.products"));
            // SUCCESS is set only after the merge, so it is never reported when the results could
            // not be added.
            setState(WorkflowStepState.SUCCESS);
        } catch (RfException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("Could not execute the ReadRelearnResults request", e);
        }

        return new ArrayList<Product>(discoveredRfProducts);
    }

}
