/*
 * Turns a product into channel-creation work for CreateChannelConsumer, either returning at once
 * or blocking until channel creation for the product is reported complete. The synchronous path
 * listens for the same topic and product.id property that PersistenceChannelConsumer posts when
 * all of a product's channels are stored. It then adds the input and output counts carried by that
 * event to the caller's relearning progress.
 */
package com.welvera.easy.dao.channel.impl;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.DD2Utils;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = ProductChannelsCreator.class)
public class ProductChannelsCreatorImpl implements ProductChannelsCreator {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Reference
    private CreateChannelConsumer createChannelConsumer;
    private BundleContext bc;

    @Activate
    protected void activate(BundleContext bc) {
        this.bc = bc;
    }

    @Override
    public void createChannelsAsynchronously(Product product) {
        createChannelConsumer.offer(DD2Utils.createParamEvents(product));
    }

    @Override
    public void createChannelsSynchronously(Product product, RelearningProgressInfo relearningProgressInfo) {
        Map<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("product.id", product.getId());

        // The handler is registered before the work is offered, so an event posted quickly cannot
        // be missed; it only accepts events for this product's id.
        BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, propertyMap,
                new String[]{"com/welvera/knxng/services/channels/ChannelEvent/ADDED"});
        createChannelConsumer.offer(DD2Utils.createParamEvents(product));
        try {
            // When no matching event arrives, waitForBarrier throws EventNotReceivedException;
            // that case is only logged and leaves the progress info unchanged.
            blockingEventHandler.waitForBarrier();
            if (!CollectionUtils.isNullOrEmpty(blockingEventHandler.getEvents())) {
                // Only the first event is read. Example: progress showing 3 new inputs and an
                // event with newInputsCount 2 becomes 5; a missing count or null progress info
                // skips that addition.
                Integer newInputsRelearned = (Integer) blockingEventHandler.getEvents().get(0).getProperty("newInputsCount");
                Integer newOutputsRelearned = (Integer) blockingEventHandler.getEvents().get(0).getProperty("newOutputsCount");
                if (relearningProgressInfo != null && newInputsRelearned != null) {
                    relearningProgressInfo.setNewInputsRelearned(relearningProgressInfo.getNewInputsRelearned() + newInputsRelearned);
                }
                if (relearningProgressInfo != null && newOutputsRelearned != null) {
                    relearningProgressInfo.setNewOutputsRelearned(relearningProgressInfo.getNewOutputsRelearned() + newOutputsRelearned);
                }
            }
        } catch (EventNotReceivedException e) {
            logger.error("Error while creating channels with DD2 on product " + product.getId(), e);
        }
    }

    protected void bindCreateChannelConsumer(CreateChannelConsumer createChannelConsumer) {
        this.createChannelConsumer = createChannelConsumer;
    }

    protected void unbindCreateChannelConsumer(CreateChannelConsumer createChannelConsumer) {
        if (this.createChannelConsumer == createChannelConsumer) {
            this.createChannelConsumer = null;
        }
    }
}
