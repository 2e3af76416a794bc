/*
 * Fixed ids for the three non-product queues, plus the "queue" key.
 */
package com.welvera.knxng.services.requestresponse.constants;

public class QueueConstants {
	private QueueConstants() {
		//private scope
	}
	
	public static final String[] NOT_PRODUCT_QUEUE_IDS = { "highPriority",
			"default", "workflow" };
	/**
	 * Each id is taken from the array by index, so reordering the array changes which id each
	 * constant holds.
	 */
	public static final String HIGH_PRIORITY_QUEUE_ID = NOT_PRODUCT_QUEUE_IDS[0];
	public static final String DEFAULT_QUEUE_ID = NOT_PRODUCT_QUEUE_IDS[1];
	public static final String WORKFLOW_QUEUE_ID = NOT_PRODUCT_QUEUE_IDS[2];
	
	
	public static final String QUEUE = "queue";
}
