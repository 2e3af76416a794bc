/*
 * Base class for workflow steps that walk a product list. activate reads the products, the
 * progress holders and a cyclic flag from component properties. start copies the products into a
 * list and passes it to processList, which calls the subclass's process with one shared iterator
 * until the list ends or stop sets a volatile flag. Events named by getEventPrefix plus a state
 * are posted on RUNNING and FINISHED, or on IDLE when there are no products, but none are posted
 * during cyclic discovery. An exception during a run is logged and leaves the step FAILED.
 */
package com.welvera.easy.services.workflow.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.filter.ResourceFilterProduct;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.workflow.ProductWorkflowStep;
import com.welvera.easy.services.workflow.WorkflowState;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *
 * An abstract discovery step
 * An abstract step can start, stop and execute any treatment on a product.
 */
@Component
public abstract class AbstractGenericLinearWorkflowStep implements ProductWorkflowStep {
    protected DiscoveryState state = DiscoveryState.IDLE;
    protected Collection<Product> products;
    protected BundleContext bc;
    protected DiscoveryProgressInfo discoveryProgressInfo;
    protected RelearningProgressInfo relearningProgressInfo;

    @Reference
    protected EventAdmin eventAdmin;

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile so that a stop called from another thread is seen by the processList loop between
     * process calls; a process call already running is not interrupted.
     */
    private volatile boolean stopProcess = false;
    private boolean isCyclicDiscovery = false;

    @SuppressWarnings("unchecked")
    @Activate
    protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
        products = (Collection<Product>) properties.get("Products");
        discoveryProgressInfo = (DiscoveryProgressInfo) properties.get("discoveryInfo");
        relearningProgressInfo = (RelearningProgressInfo) properties.get("relearningInfo");
        bc = componentContext.getBundleContext();
        // A missing key means false; a present value must be a Boolean or the cast throws
        // ClassCastException.
        isCyclicDiscovery = properties.get("isCyclicDiscovery") != null
                ? (Boolean) properties.get("isCyclicDiscovery") : false;
    }

    /**
     * Start the step treatment.
     *
     * @return an execution state
     */
    @Override
    public WorkflowState start() {
        // A second start while running returns RUNNING at once and processes nothing.
        if (state == DiscoveryState.RUNNING) {
            return DiscoveryState.RUNNING;
        }

        try {
            // Cleared so that a step stopped earlier can run again.
            stopProcess = false;
            // beforeProcess runs before the null check, so a null product collection still posts
            // RUNNING and then IDLE.
            beforeProcess();
            state = DiscoveryState.RUNNING;
            logger.info("Start of {}", getServiceDescription());
            if (products == null) {
                logger.info("No data to process for {} service", getServiceDescription());
                postEvent(DiscoveryState.IDLE, null);
                state = DiscoveryState.IDLE;
                return state;
            }
            // Copying lets process add or remove through the iterator without touching the shared
            // products collection.
            List<Product> list = new ArrayList<Product>(products);
            processList(list);
            afterProcess();
            logger.info("End of {}", getServiceDescription());
            // Reached even after stop ended the loop early, so FINISHED is posted and the state
            // becomes IDLE, replacing CANCELED.
            state = DiscoveryState.IDLE;
        } catch (Exception e) {
            // Catches failures from beforeProcess, processList and afterProcess; afterProcess is
            // skipped and no event is posted.
            onFailure(e);
        }
        return state;
    }

    protected void onFailure(Exception e) {
        logger.error("An error occurs during the {} process", getServiceDescription());
        logger.error("Error :", e);
        state = DiscoveryState.FAILED;
    }

    protected void processList(List<Product> list) {
        ListIterator<Product> it = list.listIterator();
        // process must advance the iterator itself, for example by calling next; otherwise hasNext
        // stays true and the loop repeats until stop is called.
        while (it.hasNext() && !stopProcess) {
            process(it);
        }
    }

    /**
     * Executed on list of products.
     *
     * @param it an index on products treatment
     */
    protected abstract void process(ListIterator<Product> it);

    /**
     * Joined with the enum's toString to form the event topic, e.g. prefix followed by "FINISHED".
     */
    protected abstract String getEventPrefix();

    /**
     * Stop the execution of the treatment.
     *
     * @return the reached state.
     */
    @Override
    public DiscoveryState stop() {
        logger.info("Stopping {}", getServiceDescription());
        // Only sets the flag; the running loop exits after the current process call returns.
        state = DiscoveryState.CANCELED;
        stopProcess = true;
        return state;
    }

    @Override
    public DiscoveryState getState() {
        return state;
    }

    @Override
    public void setState(final DiscoveryState state) {
        this.state = state;
    }

    /**
     * Gives the products list.
     *
     * @return a list of products
     */
    @Override
    public Collection<Product> getProducts() {
        return products;
    }

    /**
     * Posts an event on the event manager.
     *
     * @param myEnum state update
     * @param params information
     * @see EventAdmin
     */
    protected void postEvent(Enum<?> myEnum, Map<String, Object> params) {
        if (!isCyclicDiscovery) {
            // params may be null, as the lifecycle hooks pass it.
            eventAdmin.postEvent(new Event(getEventPrefix() + myEnum, params));
        }
    }

    /**
     * Gives textual description of the step.
     *
     */
    protected abstract String getServiceDescription();

    /**
     * Actions done before the step execution: informs the workflow service of the
     * running state.
     *
     */
    protected void beforeProcess() {
        postEvent(DiscoveryState.RUNNING, null);
    }

    /**
     * Actions done after the step execution: informs the workflow service of the
     * finish state.
     *
     */
    protected void afterProcess() {
        postEvent(DiscoveryState.FINISHED, null);
    }

    @Override
    public boolean isFinished() {
        // True for any state but RUNNING, including IDLE before the first start.
        return DiscoveryState.RUNNING != state;
    }

    @Override
    public EventAdmin getEventAdmin() {
        return eventAdmin;
    }

    protected Collection<Product> getTpProducts() {
        return getProductsOfType(MediaType.TP);
    }

    protected Collection<Product> getRfProducts() {
        return getProductsOfType(MediaType.RF);
    }

    private Collection<Product> getProductsOfType(MediaType mediaType) {
        // Null or empty products yield a new empty list, never null.
        if (CollectionUtils.isNullOrEmpty(products)) {
            return new ArrayList<>();
        }
        if (mediaType == null) {
            // A null media type returns the shared collection itself, unfiltered.
            return products;
        }
        return new ResourceFilterProduct().filter(products,
                new ProductFilterBuilder().withMediaType(mediaType).build());
    }

    /**
     * @param eventAdmin the eventAdmin to set
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * @param eventAdmin the eventAdmin to unset
     */
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Clears the reference only when the unbound service is the one held, so a late unbind
        // after a rebind keeps the newer service.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
