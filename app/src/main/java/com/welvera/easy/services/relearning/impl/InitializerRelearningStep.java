/*
 * Starts a relearning run by setting the progress step to INITIALIZING. It then deletes every
 * persisted product whose relearning state is KO, together with that product's channels. A REMOVED
 * event is posted for each product that is deleted. Implementing Runnable lets a thread run the
 * whole step through start, and stop marks the step CANCELED before the base stop runs.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;

@Component(factory = "InitializerRelearningStepFactory")
public class InitializerRelearningStep extends AbstractGenericLinearWorkflowStep
        implements RelearningStep, Runnable {

    @Reference
    private ProductMemoryService productService;
    @Reference
    private ChannelDAO channelDao;

    /**
     * Left empty because this step does its work in processList.
     */
    protected void process(ListIterator<Product> iterator) {
    }

    @Override
    protected void processList(List<Product> products) {
        // The progress object may be absent, so the step label is set only when one exists.
        if (relearningProgressInfo != null) {
            relearningProgressInfo.setRelearningStep(RelearningStepEnum.INITIALIZING);
        }
        // The products to delete come from a KO filter on persistence, not from the list passed
        // in.
        removeNonRelearningOKProducts();
    }

    private void removeNonRelearningOKProducts() {
        List<Product> nonOKProductpreviouslyKOProducts = productService
                .getProductsFromPersistence(new ProductFilterBuilder().withRelarningState(RelearningState.KO).build());
        for (Product product : nonOKProductpreviouslyKOProducts) {
            removeProductFromPersistence(product);
        }
    }

    private void removeProductFromPersistence(Product product) {
        // Channels are removed first and outside the try. If removeProduct then throws
        // ProductException, the error is logged and no event is posted, but the channels are
        // already gone.
        channelDao.removeChannelsByProductId(product.getId(), true);
        try {
            productService.removeProduct(product);
            // Event parameters are read from the in-memory product object after it has been
            // removed from the service.
            Map<String, Object> params = product.getParamsFromProduct(false);
            // postEvent delivers the event asynchronously through the inherited EventAdmin, so
            // listeners may run after this loop has moved on.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/REMOVED", params));
        } catch (ProductException e) {
            logger.error("Error when trying to remove product", e);
        }
    }

    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningInitializerEvent/";
    }

    protected String getServiceDescription() {
        return "Product Relearning Process - Initializer Process";
    }

    @Override
    public void run() {
        start();
    }

    @Override
    public DiscoveryState stop() {
        // The state is set to CANCELED before the base stop runs, and the result of that base stop
        // is returned.
        setState(DiscoveryState.CANCELED);
        return super.stop();
    }

    @Override
    public RelearningProgressInfo getProgressInfo() {
        return relearningProgressInfo;
    }

    @SuppressWarnings("unused")
    protected void bindProductService(ProductMemoryService productService) {
        this.productService = productService;
    }

    protected void unbindProductService(ProductMemoryService productService) {
        if (this.productService == productService) {
            this.productService = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    @SuppressWarnings("unused")
    protected void unbindChannelDao(ChannelDAO channelDao) {
        if (this.channelDao == channelDao) {
            this.channelDao = null;
        }
    }
}
