/*
 * Reads the serial number of each product from the previous step, one synchronous request per
 * product. It returns only the products that are not already in the relearned collection given at
 * construction. Each product whose read returns a non-empty result gets its serial number set,
 * even when it is then skipped as already known. Each new product also triggers a
 * new-discovered-product event carrying its serial number as text. A failed read is logged and the
 * product is left out of the result, so one device that does not answer neither stops the loop nor
 * fails the step.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class RfRelearningReadSerialNumberStep extends AbstractRequestRelearnRfWorkflowStep{
    
    /**
     * Only read here, through contains, to filter out products already relearned. Membership
     * follows Product.equals.
     */
    private final Collection<Product> relearnedRfProducts;
    private EventAdmin eventAdmin;
    
    public RfRelearningReadSerialNumberStep(String name, BundleContext bc, Collection<Product> relearnedRfProducts, EventAdmin eventAdmin, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.relearnedRfProducts = relearnedRfProducts;
        this.eventAdmin = eventAdmin;
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        List<Product> relearnedProducts = null;
        List<Product> readProducts = new ArrayList<>();
        // Any non-List input, including null, leads to an empty result that is still returned with
        // SUCCESS.
        if(param instanceof List){
            relearnedProducts = (List<Product>)param;
        }
        
        if(!CollectionUtils.isNullOrEmpty(relearnedProducts)){
            for(Product product : relearnedProducts){
               processRelearnedProduct(readProducts, product);
            }
        }
        
        // SUCCESS is reported even when every read failed. Failures show only in the log and as a
        // shorter result list.
        setState(WorkflowStepState.SUCCESS);
        return readProducts;
    }

    private void processRelearnedProduct(List<Product> readProducts, Product product) {
        try {
            Request request = RfRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress(), true);
            Map<String, Object> props = null;
            // Sent with 30 as the wait argument. An RfException is caught at the end of this
            // method, so the product is simply not added.
            props = processRequestSynchronously(request, Integer.valueOf(30));
            // A null or empty reply is treated like no answer: the product gets no serial number
            // and is not returned.
            if (props != null && !props.isEmpty()) {
                SerialNumber serialNumber = (SerialNumber)props.get("SerialNumber");
                product.setSerialNumber(serialNumber);
                logger.debug("SN Found : " + serialNumber );
                // The serial number is set before this check, so a product already relearned also
                // has its number updated. For example, with products A and B where A is already in
                // the collection, only B is returned and only B raises an event.
                if(!relearnedRfProducts.contains(product)){
                    logger.debug("SN Added");
                    readProducts.add(product);
                    sendDiscoveryEvent(product);
                }else{
                    logger.debug("SN already found ");
                }
            }
            
        } catch (RfException e) {
            logger.error("Error during relearning ReadSerialNumber request of product " + product.getId(), e);
        }
    }

    private void sendDiscoveryEvent(Product product) {
        Map<String, Object> params = new HashMap<String, Object>();
        // A missing serial number is sent as a null property value instead of calling toString on
        // it.
        params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(), product.getSerialNumber()==null ? null : product.getSerialNumber().toString());
        // The topic is the prefix constant joined directly to the new-product constant, with no
        // separator added here.
        Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT.getValue(), params);
        this.eventAdmin.postEvent(event);
    }

}
