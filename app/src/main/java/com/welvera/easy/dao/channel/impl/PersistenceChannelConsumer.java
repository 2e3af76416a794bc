/*
 * Persists channels on a background thread and posts an event once every channel registered for a
 * product has been stored. Callers first register a product's channel ids with initProduct, which
 * also starts the consumer thread, and then hand each channel to offer, which puts it on a bounded
 * queue. run takes channels one at a time, writes each through the DAO and ticks its id off the
 * product's pending list. When that list empties, the product's new input and output counts are
 * sent with the event and the product's entries are dropped from all three maps.
 */
package com.welvera.easy.dao.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = PersistenceChannelConsumer.class)
public class PersistenceChannelConsumer implements Runnable {
    Logger logger = LoggerFactory.getLogger(getClass());

    private static final int SIZE_CHANNELS_QUEUE = 2000;

    @Reference
    private EventAdmin eventAdmin;
    @Reference
    private ChannelDAO channelDao;

    /**
     * Filled by offer and drained only by the consumer thread; activate must run before offer or
     * initProduct, because it creates this queue and productChannels.
     */
    private BlockingQueue<Channel> contextQueue;

    /**
     * <Product Id, Channels list >
     */
    private Map<Long, List<Long>> productChannels;

    private Thread consumerThread;

    private volatile boolean isRunning;

    /**
     * Counts of displayed input and output channels per product, captured at initProduct and read
     * back into the completion event.
     */
    private Map<Long, Integer> productNewInputsCount = new HashMap<Long, Integer>();

    private Map<Long, Integer> productNewOutputsCount = new HashMap<Long, Integer>();
    /**
     * Scratch counters that getChannelIds increments; initProduct resets them and copies their
     * final values into the per-product maps.
     */
    private Integer newInputsCount = 0;
    private Integer newOutputsCount = 0;

    @Activate
    protected void activate() {
        if (contextQueue == null) {
            // The queue is bounded to 2000 entries. offer() uses the blocking
            // ArrayBlockingQueue.put, so it waits while the queue is full.
            contextQueue = new ArrayBlockingQueue<Channel>(SIZE_CHANNELS_QUEUE);
        }
        productChannels = new HashMap<>();

    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // take blocks while the queue is empty; an interrupt ends the loop, and the next
                // initProduct then starts a new thread because the old one is no longer alive.
                Channel channel = contextQueue.take();
                channelDao.create(channel);
                sendEventIfProductFinished(channel);
            } catch (InterruptedException e) {
                logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
                isRunning = false;
            }
        }
    }

    private synchronized void sendEventIfProductFinished(Channel channel) {
        Long productId = channel.getProductId();
        if (productChannels.get(productId) != null) {
            // Each persisted channel removes one matching id, so a product whose list holds an id
            // twice needs that channel twice. Channels of products not registered through
            // initProduct are persisted without any event.
            productChannels.get(productId).remove(channel.getId());
            if (productChannels.get(productId).isEmpty()) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("product.id", productId);
                params.put("newInputsCount", productNewInputsCount.get(productId));
                params.put("newOutputsCount", productNewOutputsCount.get(productId));

                logger.debug("All Channels ADDED for product {}", productId);
                // postEvent delivers asynchronously; the counts have already been copied into
                // params, so clearing the maps below does not affect the event.
                this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/channels/ChannelEvent/ADDED", params));
                productChannels.remove(productId);
                productNewInputsCount.remove(productId);
                productNewOutputsCount.remove(productId);
            }
        }
    }

    /**
     * Synchronized with sendEventIfProductFinished, so a pending list is never checked while it is
     * being replaced.
     */
    public synchronized void initProduct(Long productId, List<Channel> channels) {
        start();
        newInputsCount = 0;
        newOutputsCount = 0;
        // getChannelIds must run before the two puts, since it is what fills the counters.
        // Example: ids 10, 11 and 12, where 10 is a displayed input, 11 a displayed output and 12
        // not displayed, give the list [10, 11, 12] and counts of 1 and 1.
        productChannels.put(productId, getChannelIds(channels));
        productNewInputsCount.put(productId, newInputsCount);
        productNewOutputsCount.put(productId, newOutputsCount);
    }

    private void start() {
        if (consumerThread == null || !consumerThread.isAlive()) {
            consumerThread = new Thread(this);
            // must be set before the thread starts, otherwise run() may exit immediately
            isRunning = true;
            consumerThread.start();
        }
    }

    private List<Long> getChannelIds(List<Channel> channels) {
        List<Long> channelIds = new ArrayList<Long>();
        for (Channel channel : channels) {
            if (channelDao.isDisplayed(channel)) {
                // A channel marked both input and output counts only as an input; channels that
                // are not displayed are still added to the pending list.
                if (Boolean.TRUE.equals(channel.isInput())) {
                    newInputsCount++;
                } else if (Boolean.TRUE.equals(channel.isOutput())) {
                    newOutputsCount++;
                }
            }
            channelIds.add(channel.getId());
        }
        return channelIds;
    }

    public void offer(Channel channel) {
        try {
            contextQueue.put(channel);
        } catch (InterruptedException e) {
            logger.warn("Interrupted while queueing channel {}.", channel.getId(), e);
            Thread.currentThread().interrupt();
        }
    }


    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO channelDao) {
        if (this.channelDao == channelDao) {
            this.channelDao = null;
        }
    }

}
