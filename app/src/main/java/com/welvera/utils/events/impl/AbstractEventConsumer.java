package com.welvera.utils.events.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one worker thread that drains a bounded queue. Subclasses decide what to do with each
 * polled item, including null after an idle second.
 */
public abstract class AbstractEventConsumer implements Runnable {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Capacite de la queue.
	 */
	private static final int EVENT_QUEUE_CAPACITY = 10000;

	/**
	 * Timeout to wait for offering to or polling the event queue.
	 */
	private static final int OFFER_EVENT_TIMEOUT_S = 1;
	
	
	/**
	 * Queue des evenements a traiter par l'EventConsumer,
	 */
	private BlockingQueue<EventAndHandler> eventQueue = new ArrayBlockingQueue<EventAndHandler>(EVENT_QUEUE_CAPACITY);
	
	/**
	 * Clearing this makes run() leave its loop within about one poll timeout, after its current
	 * item.
	 */
	private volatile boolean isRunning = false;
	
	private Thread thread = null;
	
	private volatile boolean isStarting = false;
	
	/**
	 * Stops consuming events and restart a new one.
	 */
	public synchronized void start() {
		if(!isStarting) {
			isStarting = true;
			try {
				// The old worker is joined before a new one is created, so two workers never drain
				// this queue at once.
				stop();
				startNewThread();
			} finally {
				isStarting = false;
			}
		} else {
			log.debug("event consumer is already starting");
		}
	}

	private void startNewThread() {
		isRunning = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		if(isConsuming()) {
			isRunning = false;
			try {
				// Blocks until the worker finishes its current item and its pending poll of up to
				// one second.
				thread.join();
			} catch (InterruptedException e) {
				log.error("thread interrupted while stopping", e);
			}			
		}
	}
	
	private boolean isConsuming() {
		return thread != null && thread.isAlive();
	}
	
	/**
	 * Enregistre l'evenement pour un traitement retarde.
	 */
	public void queue(AbstractAsyncEventHandler eventHandler, Event event) {
		// Starts the worker on first use, or restarts it after it ended or was interrupted.
		if(!isRunning || !isConsuming()) {
			start();
		}
		
		try {
			// Waits up to one second for space in the 10000-slot queue. If the queue is still
			// full, the event is dropped and only logged.
			if(!eventQueue.offer(new EventAndHandler(eventHandler, event), OFFER_EVENT_TIMEOUT_S, TimeUnit.SECONDS)) {
				log.error("Queue of events is out of capacity. Event {} can not be offered", event.getTopic());
			}
		} catch (InterruptedException e) {
			log.error("Thread interrupted while waiting for queue available space. Event {} can not be offered.", event.getTopic(), e);
			// The worker stops too; the next call to queue starts a new one.
			isRunning = false;
		}
	}
	
	/**
	 * Consomme l'evenement.
	 */
	@Override
	public void run() {
		while(isRunning) {
			try {
				// Returns null after one idle second, so the loop checks isRunning again.
				EventAndHandler pollEvent = eventQueue.poll(OFFER_EVENT_TIMEOUT_S, TimeUnit.SECONDS);
				handleEvent(pollEvent);
			} catch (InterruptedException e) {
				log.error("interrupted while waiting for new event");
				isRunning = false;
			} catch (RuntimeException e) {
				log.error("error while handling event", e);
			}
		}
	}

	/**
	 * Traite l'{@link EventAndHandler} recupere de la queue, qui peut etre null
	 * si aucun evenement n'est arrive pendant l'attente.
	 */
	protected abstract void handleEvent(EventAndHandler poll);
	
}
