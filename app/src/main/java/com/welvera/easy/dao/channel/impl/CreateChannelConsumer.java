/*
 * Moves channel creation off the caller's thread: offer queues a context map and makes sure a
 * worker thread is alive, and the worker takes the contexts one at a time. For each context,
 * ChannelDAO builds the channels, which are then registered with PersistenceChannelConsumer under
 * the product id and offered to it one by one. A context that yields no channels produces only an
 * ADDED event carrying its product id. The queue holds at most 1000 contexts, and since offer does
 * not block, a context offered while the queue is full is dropped. Deactivation clears the running
 * flag and interrupts the worker.
 */
package com.welvera.easy.dao.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.validation.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to consume channel creation in an async thread. The created channels are offered to the
 * PersistenceChannelConsumer
 *
 *
 */

@Component
@Service(CreateChannelConsumer.class)
public class CreateChannelConsumer implements Runnable {
	/**
	 * Queue capacity; once it is reached, BlockingQueue.offer returns false and the context is
	 * lost without notice.
	 */
	private static final int SIZE_QUEUE = 1000;

	Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private PersistenceChannelConsumer persistenceChannelConsumer;

	/**
	 * Blocking queue for storing context to create channels with
	 */
	private BlockingQueue<Map<String, Object>> contextQueue;

	/**
	 * Thread in charge of consuming queued requests for channel creation
	 */
	private Thread consumerThread;

	/**
	 * Delimits whether the thread is running or not
	 */
	private volatile boolean isRunning;

	@Activate
	protected void activate() {
		// The queue survives deactivation, so contexts still waiting when the component is
		// reactivated restart the worker.
		if (contextQueue == null) {
			contextQueue = new ArrayBlockingQueue<Map<String, Object>>(SIZE_QUEUE);
		}
		if (!contextQueue.isEmpty()) {
			start();
		}
	}

	@Deactivate
	protected synchronized void deactivate() {
		// The flag is cleared before the interrupt, so the worker leaves its loop whether it is
		// blocked in take or busy with a context.
		isRunning = false;
		if (consumerThread != null) {
			consumerThread.interrupt();
		}
	}

	@Override
	public void run() {
		// take blocks until a context arrives. An interrupt ends the loop and the thread, and the
		// next offer starts a new thread.
		while (isRunning) {
			try {
				createProductChannels(contextQueue.take());
			} catch (InterruptedException e) {
				logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
				isRunning = false;
			}
		}
	}

	private void createProductChannels(Map<String, Object> context) {
		logger.debug("Take Context in Channel Creation Queue");
		// Check if context isValid
		if (context == null || context.isEmpty()) {
			// Empty contexts are taken and dropped without any event.
			return;
		}
		logger.debug("Finish creating Channels for product : " + context.get("product.id"));

		// Create channels
		List<Channel> channels = channelDAO.createChannelsFromContext(context);
		// The product id must be a Long; it is null when the key is absent.
		Long createdProductId = (Long) context.get("product.id");
		if (!CollectionUtils.isNullOrEmpty(channels)) {
			addChannels(channels, createdProductId);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("product.id", createdProductId);

			logger.debug("Case of a product with no channels : {}", createdProductId);
			// This event's properties contain only the product id.
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/channels/ChannelEvent/ADDED", params));
		}
	}

	/**
	 * The product is registered with its whole channel list before any single channel is offered;
	 * a null channel in the list throws at the check below, after the earlier channels were
	 * already offered.
	 */
	private void addChannels(List<Channel> channels, Long createdProductId) {
		// Register the product's channels with the persistence consumer
		persistenceChannelConsumer.initProduct(createdProductId, channels);

		// Add channels
		for (Channel channel : channels) {
			Preconditions.getInstance().checkNotNull("channel", channel);
			logger.debug("Add Channel {}", channel.getId());

			// Offer channel to the queue
			persistenceChannelConsumer.offer(channel);
		}
	}

	public void offer(Map<String, Object> context) {
		// Starting first ensures that a live worker exists before the context is queued; start is
		// synchronized, so concurrent offers create at most one new thread.
		start();
		contextQueue.offer(context);
	}

	private synchronized void start() {
		// Launch the thread, if it hasn't already been
		if (consumerThread == null || !consumerThread.isAlive()) {
			// A new thread is created only when none exists or the previous one has ended;
			// isRunning is set before start so the new loop does not exit immediately.
			consumerThread = new Thread(this);
			isRunning = true;
			consumerThread.start();
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	protected void bindPersistenceChannelConsumer(PersistenceChannelConsumer persistenceChannelConsumer) {
		this.persistenceChannelConsumer = persistenceChannelConsumer;
	}

	protected void unbindPersistenceChannelConsumer(PersistenceChannelConsumer consumer) {
		if (persistenceChannelConsumer == consumer) {
			persistenceChannelConsumer = null;
		}
	}
}
