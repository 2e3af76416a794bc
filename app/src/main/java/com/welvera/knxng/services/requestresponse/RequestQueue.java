/*
 * A blocking priority queue of requests, ordered by the comparator given at construction and
 * tagged with an id and a flush flag. Classification works only from the id: it is compared
 * against QueueConstants to tell workflow, high-priority and product queues apart.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.constants.QueueConstants;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class RequestQueue extends PriorityBlockingQueue<Request> {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final boolean isFlush;

	/**
	 * Queues built with this constructor always have isFlush set to false.
	 */
	public RequestQueue(String id, int capacity,
			Comparator<Request> comparator) {
		// PriorityBlockingQueue treats capacity as an initial size and grows past it; a capacity
		// below 1 makes this constructor throw IllegalArgumentException.
		super(capacity, comparator);
		this.id = id;
		this.isFlush = false;
	}

	public RequestQueue(String id, boolean isFlush, int capacity,
			Comparator<Request> comparator) {
		super(capacity, comparator);
		this.id = id;
		this.isFlush = isFlush;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the isFlush
	 */
	public boolean isFlush() {
		return isFlush;
	}

	/**
	 * Any id outside NOT_PRODUCT_QUEUE_IDS counts as a product queue. Example: "default" gives
	 * false, "42" gives true, and a null id gives true.
	 */
	public boolean isAProductQueue() {
		for (String notProductQueueId : QueueConstants.NOT_PRODUCT_QUEUE_IDS) {
			if (notProductQueueId.equals(id)) {
				return false;
			}
		}
		return true;
	}

	public boolean isAWorkflowQueue() {
		// Calling equals on the constant avoids a NullPointerException when id is null.
		return QueueConstants.WORKFLOW_QUEUE_ID.equals(id);
	}

	public boolean isHighPriorityQueue() {
		return QueueConstants.HIGH_PRIORITY_QUEUE_ID.equals(id);
	}
}
