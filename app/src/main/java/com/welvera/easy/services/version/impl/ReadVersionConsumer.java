/*
 * Background worker that drains a shared queue of products. It reads each product's version
 * through ProductKnxService and, when the read succeeds, posts an UPDATED event carrying the
 * product. It runs until its thread is interrupted.
 */
package com.welvera.easy.services.version.impl;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.ProductImpl;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductKnxService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadVersionConsumer implements Runnable {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    private final BlockingQueue<Product> productQueue;
    private EventAdmin eventAdmin;
    private ProductKnxService productKnxService;

    public ReadVersionConsumer(BlockingQueue<Product> blockingQueue, EventAdmin eventAdmin, ProductKnxService productKnxService) {
        this.productQueue = blockingQueue;
        this.eventAdmin = eventAdmin;
        this.productKnxService = productKnxService;
    }

    @Override
    public void run() {
        // The loop ends either through the interrupt flag or through the InterruptedException
        // thrown by take. That exception clears the flag, which is why the catch breaks out
        // instead of relying on the while condition.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // take blocks until a product arrives. Each element is cast to ProductImpl, and
                // because ClassCastException is not caught, any other Product implementation ends
                // the thread.
                ProductImpl product = (ProductImpl) productQueue.take();
                logger.debug("Take Context in Channel Creation Queue");
                if (product != null) {
                    readVersion(product);
                }
            } catch (InterruptedException e) {
                logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
                break;
            }
        }
    }

    /**
     * Read the version of a product that has a catalog reference,
     * then post an update event for it.
     *
     * @param product product whose version is read
     */
    private void readVersion(ProductImpl product) {
        try {
            // Products without a catalog reference are skipped silently and get no UPDATED event.
            if (product.getProductCatalogReference() != null) {
                productKnxService.readVersion(product);
                updateProduct(product);
            }
        } catch (ProductException e) {
            // A failed read is logged and the loop moves on to the next product. No event is
            // posted for the failed product.
            logger.error("Error while reading version of product : " + product.getId(), e);
        }
    }

    private void updateProduct(Product product) {
        Map<String, Object> params = new HashMap<>();
        params.put("product.product", product);
        String topic = "com/welvera/knxng/services/product/VersionNumber/UPDATED";
        // postEvent delivers asynchronously, so the consumer does not wait for handlers. They find
        // the product under the key "product.product".
        eventAdmin.postEvent(new Event(topic, params));
    }
}
