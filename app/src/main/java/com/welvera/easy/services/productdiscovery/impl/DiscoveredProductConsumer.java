/*
 * Drains a blocking queue of discovered products on its own thread and hands each one to the
 * persister. Timed polls let it see the stop flag. After a stop it still empties the queue, while
 * an interrupt ends it at once.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.product.DiscoveredProduct;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the discovered products that the persister puts in the queue and has the persister store
 * them. Once told to stop, it still stores what the queue holds, then ends.
 */
public class DiscoveredProductConsumer implements Runnable {

	private static final long POLL_TIMEOUT_MS = 100;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final DiscoveredProductEventPersister persister;

	private final BlockingQueue<DiscoveredProduct> blockingQueue;

	/**
	 * Volatile so that a stop set from another thread is seen by the polling loop.
	 */
	private volatile boolean stopConsuming = false;

	public DiscoveredProductConsumer(DiscoveredProductEventPersister persister,
			BlockingQueue<DiscoveredProduct> blockingQueue) {
		this.persister = persister;
		this.blockingQueue = blockingQueue;
	}

	@Override
	public void run() {
		// Ends only once a stop is requested and the queue is empty.
		while (!stopConsuming || !blockingQueue.isEmpty()) {
			try {
				DiscoveredProduct discoveredProduct = blockingQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				if (discoveredProduct != null) {
					persister.persist(discoveredProduct);
				}
			} catch (InterruptedException e) {
				logger.error("Consumer of the discovered products interrupted", e);
				// Restores the interrupt flag and returns, leaving any queued products
				// unpersisted.
				Thread.currentThread().interrupt();
				return;
			}
		}
		logger.debug("Consumer of the discovered products stopped.");
	}

	public boolean isStopConsuming() {
		return stopConsuming;
	}

	public void setStopConsuming(boolean stopConsuming) {
		this.stopConsuming = stopConsuming;
	}
}
