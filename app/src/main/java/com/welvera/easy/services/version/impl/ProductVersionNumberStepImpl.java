/*
 * A workflow step, created through a component factory, that hands each product of a list to
 * ProductVersionNumberService and counts how many it has handed over in the shared discovery
 * progress info. processList resets the counter, sends a STARTED event unless the instance was
 * configured as a cyclic discovery, and then defers to the base class. process consumes one
 * product from the iterator per call. Version results themselves arrive separately, as UPDATED
 * events posted by the reading thread.
 */
package com.welvera.easy.services.version.impl;

import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.version.ProductVersionNumberService;
import com.welvera.easy.services.version.ProductVersionNumberStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

@Component(factory = "ProductVersionNumberStepFactory")
public class ProductVersionNumberStepImpl extends AbstractGenericLinearWorkflowStep implements ProductVersionNumberStep {

    /**
     * Read once from the activation properties, and decides whether processList announces a start.
     */
    private boolean isCyclicDiscovery = false;
    @Reference
    private ProductVersionNumberService productVersionNumberService;
    private int processedProductNumber;

    protected String getServiceDescription() {
        return "getting version numbers";
    }

    /**
     * Topic root for this step's events; it matches the STARTED and UPDATED topics sent here and
     * by the reading thread.
     */
    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/VersionNumber/";
    }

    protected void process(ListIterator<Product> iterator) {
        // This only queues the product for asynchronous reading, so processedProductNumber counts
        // products queued, not versions actually read.
        productVersionNumberService.readVersion(iterator.next());
        processedProductNumber++;
        if(discoveryProgressInfo != null){
            discoveryProgressInfo.setProcessedProductsCount(processedProductNumber);
        }
    }

    @Override
    protected void processList(List<Product> list) {
        // The counter restarts for every list, so the progress count reflects the current run
        // only.
        processedProductNumber = 0;
        DateTime time = DateTime.now();
        sendStartProductVersion();
        super.processList(list);
        // The logged duration in milliseconds covers queuing the products, not completing the
        // version reads.
        logger.debug("End of ReadVersion of all Products : " + (DateTime.now().getMillis() - time.getMillis()));

    }

    /**
     * Send a STARTED event for the ProductVersionNumberService
     * if it wasn't a cyclic reading.
     */
    private void sendStartProductVersion() {
        if (!isCyclicDiscovery) {
            // EventAdmin.sendEvent delivers synchronously, so this call returns only after the
            // handlers have seen the STARTED event, which is before any product is queued.
            eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/VersionNumber/STARTED", new HashMap<String, Object>()));
        }
    }

    /**
     * Check if service is activated for a cyclic reading.
     *
     * @param componentContext The component context.
     * @param properties       The service properties.
     */
    @Activate
    @Override
    protected void activate(ComponentContext componentContext,
                            Map<String, Object> properties) {
        super.activate(componentContext, properties);
        // A missing property means false. A present value is cast to Boolean, so a value of any
        // other type throws ClassCastException during activation.
        isCyclicDiscovery = properties.get("isCyclicDiscovery") != null ? (Boolean) properties.get("isCyclicDiscovery") : false;
    }

    @Override
    public Collection<Product> getVersionedProducts() {
        return this.getProducts();
    }


    public DiscoveryProgressInfo getProgressInfo() {
        return this.discoveryProgressInfo;
    }

    @Override
    protected void beforeProcess() {
        super.beforeProcess();
        if (this.discoveryProgressInfo != null) {
            this.discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.PRODUCT_VERSION_READING);
            // Progress is switched to the version-reading step and zeroed before any product is
            // processed, so a count left over from an earlier step is not shown.
            this.discoveryProgressInfo.setProcessedProductsCount(0);
        }
    }

    protected void bindProductVersionNumberService(ProductVersionNumberService productVersionNumberService) {
        this.productVersionNumberService = productVersionNumberService;
    }

    protected void unbindProductVersionNumberService(ProductVersionNumberService service) {
        if (productVersionNumberService == service) {
            productVersionNumberService = null;
        }
    }

}
