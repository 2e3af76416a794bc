/*
 * Decouples version reading from its callers: readVersion only places a product in a bounded
 * queue, and a single ReadVersionConsumer thread started on activation does the reading.
 * Deactivation interrupts that thread and forgets it, so the next activation starts a new consumer
 * on the same queue.
 */
package com.welvera.easy.services.version.impl;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.version.ProductVersionNumberService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;

@Component(immediate = true)
@Service(ProductVersionNumberService.class)
public class ProductVersionNumberServiceImpl implements ProductVersionNumberService {

    @Reference
    EventAdmin eventAdmin;
    @Reference
    ProductKnxService productKnxService;
    private ReadVersionConsumer readVersionConsumer;
    private Thread readVersionThread;

    private BlockingQueue<Product> queueReadVersion;
    /**
     * Capacity of the queue. Once 256 products are waiting, offer returns false without blocking
     * and the new product is dropped silently.
     */
    private final static int SIZE_QUEUE = 256;

    @Activate
    protected void activate() {
        // The queue outlives a deactivate, so products queued before it are read by the consumer
        // thread that the next activation starts.
        if (queueReadVersion == null){
            queueReadVersion = new ArrayBlockingQueue<>(SIZE_QUEUE);
        }
        if (readVersionConsumer == null){
            // The consumer captures eventAdmin and productKnxService at this moment. A service
            // rebound later does not reach the running consumer until it is recreated on a later
            // activation.
            readVersionConsumer = new ReadVersionConsumer(queueReadVersion, eventAdmin, productKnxService);
            readVersionThread = new Thread(readVersionConsumer);
            readVersionThread.start();
        }

    }

    @Deactivate
    protected void deactivate() {
        if (readVersionThread != null) {
            // The interrupt ends the consumer's take loop. Both references are then cleared so
            // that activate's null check starts a new thread next time.
            readVersionThread.interrupt();
            readVersionThread = null;
        }
        readVersionConsumer = null;
    }

    @Override
    public void readVersion(Product product) {
        // Returns at once; the product is read later on the consumer thread, and the false
        // returned by offer when the queue is full is ignored.
        queueReadVersion.offer(product);
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    protected void bindProductKnxService(ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    protected void unbindProductKnxService(ProductKnxService service) {
        if (productKnxService == service) {
            productKnxService = null;
        }
    }

}
