/*
 * Asks the coupler to reload its translations and blocks until an OSGi event reports the outcome.
 * The constructor registers the step itself as an EventHandler for the loaded and failed topics.
 * handleEvent records success in a flag and releases a zero-permit semaphore, which process waits
 * on after sending the request through the consumer manager. Once the wait ends, process adds the
 * input products to the shared relearned collection, unregisters the handler and posts a
 * scanning-finished event with the product count. A handler is registered only from construction
 * until the end of the first process call.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class RfRelearningLoadTranslationsStep extends AbstractRequestRelearnRfWorkflowStep implements EventHandler {

    private EventAdmin eventAdmin;
    Collection<Product> relearnedProducts;
    Collection<Product> relearnedRfProducts;
    /**
     * Written by the event thread and read by process after the acquire.
     */
    boolean reloadTransationSuccess = false;
    private ServiceRegistration eventRegistration;
    /**
     * Starts with zero permits, so tryAcquire can succeed only after doHandleEvent has released
     * one.
     */
    private final Semaphore semaphore;

    public RfRelearningLoadTranslationsStep(String name, BundleContext bc, EventAdmin eventAdmin, Collection<Product> relearnedProducts,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.eventAdmin = eventAdmin;
        this.relearnedProducts = relearnedProducts;
        // Registration happens at construction, so a loaded or failed event that arrives before
        // process runs still leaves a permit, and the later wait returns at once with the flag
        // already set.
        this.eventRegistration = registerEventHandling(bc);
        this.semaphore = new Semaphore(0);
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        // The param is cast without a type check. A null param is allowed and only skips the
        // products addition and the count in the finished event.
        relearnedRfProducts = (List<Product>)param;
        Request request = RfRequestFactory.createLoadTranslationsRequest();
        // The outcome is not taken from this call but from the translations events handled below.
        consumerManager.consumeWorkflow(request);
        try {
            // Released by the translations loaded/failed event. Without either within 300 seconds,
            // the default wait of the request steps, the step fails.
            // The flag is written before release, and a release happens-before the matching
            // acquire, so the value set by the event thread is seen here.
            if (semaphore.tryAcquire(300, TimeUnit.SECONDS) && reloadTransationSuccess) {
                setState(WorkflowStepState.SUCCESS);
            }
            else {
                setState(WorkflowStepState.ERROR);
                logger.error("The execution of createLoadTranslationsRequest request failed");
            }
        } catch (InterruptedException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("The attempt to wait for createLoadTranslationsRequest request failed", e);
        }

        // The products are added whatever the outcome, including timeout and interruption, so the
        // relearned collection receives them even when loading translations failed.
        if (relearnedRfProducts != null){
            relearnedProducts.addAll(relearnedRfProducts);     
        }
        // Unregistering after the wait stops further events from changing this instance's flag and
        // semaphore.
        if (this.eventRegistration != null) {
            this.eventRegistration.unregister();
        }
        // The finished event is posted on every path, success or error.
        sendEventScanningFinished();
        return param;
    }

    private void sendEventScanningFinished() {
        Map<String, Object> properties = new HashMap<String, Object>();
        // With no input list the event has no totalProductsFound property at all, rather than a
        // count of zero.
        if(relearnedRfProducts != null){
            properties.put("totalProductsFound", relearnedRfProducts.size());
        }

        Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/SCANNING/FINISHED", properties);
        // postEvent delivers asynchronously, so process returns without waiting for the receivers
        // of this event.
        this.eventAdmin.postEvent(event);

    }

    private ServiceRegistration registerEventHandling(BundleContext bc) {
        Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
        final String[] topics = new String[] { "com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED", "com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED" };
        // EVENT_TOPIC accepts a String array, so one registration covers both outcome topics.
        dict.put(EventConstants.EVENT_TOPIC, topics);

        return bc.registerService(EventHandler.class.getName(), this, dict);
    }

    @Override
    public void handleEvent(Event event) {
        this.logger.debug("[RfRelearningLoadTranslationsStep] Start of handling of event " + event);
        long time = System.currentTimeMillis();
        doHandleEvent(event);
        this.logger.debug("[RfRelearningLoadTranslationsStep] End of handling of event " + event + " on " + (System.currentTimeMillis() - time) + " milliseconds.");
    }

    protected void doHandleEvent(Event event) {
        // The switch compares topic strings with equals. Any other topic matches no case and
        // releases nothing. If both events arrive before the wait ends, the later one decides the
        // flag.
        switch (event.getTopic()) {
        case "com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED":
            this.reloadTransationSuccess = true;
            this.semaphore.release();
            break;

        case "com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED":
            this.reloadTransationSuccess = false;
            this.semaphore.release();
            break;
        }
    }

}
