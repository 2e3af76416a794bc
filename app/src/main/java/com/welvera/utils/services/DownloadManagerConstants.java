package com.welvera.utils.services;

/**
 * Holds the topic and property-key names for download manager events. Every topic is built on one
 * prefix, so a handler can subscribe to all of them with the prefix followed by the OSGi wildcard
 * "*". The topic strings and property keys are part of the event contract between senders and
 * handlers. Renaming a suffix or key breaks any subscriber or reader that matches the full string.
 */
public final class DownloadManagerConstants {

	/**
	 * Prefix used for the topic.
	 */
	public static final String TOPIC_DLMANAGER_PREFIX = "com/welvera/knxng/services/downloadManagerEvent/";
	
	/*
	 *	Download manager events
	 */
	/**
	 * Topic key for the has started event.
	 */
	public static final String TOPIC_DOWNLOAD_STARTED = TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_STARTED";
	
	/**
	 * Topic key for the has finished event.
	 */
	public static final String TOPIC_DOWNLOAD_FINISHED = TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_FINISHED";
	
	/**
	 * Topic key for the download was canceled event.
	 */
	public static final String TOPIC_DOWNLOAD_CANCELED = TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_CANCELED";
	
	/**
	 * Topic key for the service and its state has been updated event.
	 */
	public static final String TOPIC_DOWNLOAD_UPDATED = TOPIC_DLMANAGER_PREFIX + "UPDATED";
	
	
	/**
	 * Built from the shared prefix like the other topics, so it is included when a handler
	 * subscribes to the prefix wildcard.
	 */
	public static final String TOPIC_ERROR_PRODUCT_FULL = TOPIC_DLMANAGER_PREFIX + "DOWNLOAD_ERROR_PRODUCT_FULL";
	
	/*
	 * Downloadable items events
	 */
	/**
	 * Topic key for a downloadable item has successfully finished its download event.
	 */
	public static final String TOPIC_DOWNLOADABLEITEM_DONE = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_DONE";

	/**
	 * Topic key for a downloadable item has been created event.
	 */
	public static final String TOPIC_DOWNLOADABLEITEM_CREATED = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CREATED";
	
	/**
	 * Topic key for a downloadable item has been updated event.
	 */
	public static final String TOPIC_DOWNLOADABLEITEM_UPDATED = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_UPDATED";
	
	/**
	 * Topic key for a downloadable item has been removed event.
	 */
	public static final String TOPIC_DOWNLOADABLEITEM_REMOVED = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_REMOVED";

	/**
	 * Topic key for a downloadable item has been canceled event.
	 */
	public static final String TOPIC_DOWNLOADABLEITEM_CANCELED = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CANCELED";
	
	/**
	 * Topic key for a downloadable item cancellation finished event.
	 */
	public static final String TOPIC_DOWNLOAD_CANCELED_FINISHED = TOPIC_DLMANAGER_PREFIX + "DOWNLOADABLEITEM_CANCELED_FINISHED";
	

	/**
	 * Topic key for downloading on a product finished.
	 */
	public static final String TOPIC_DOWNLOADING_ON_PRODUCT_FINISHED = TOPIC_DLMANAGER_PREFIX + "RequestingFinished";
	
	/**
	 * Properties key for the download manager state.
	 */
	public static final String STATE = "state";
	
	/**
	 * Properties key for the download item id.
	 */
	public static final String ID = "id";
	
	/**
	 * Properties key for the associated item id.
	 */
	public static final String ITEMID = "itemid";
	
	/**
	 * Properties key for the download item type.
	 */
	public static final String TYPE = "type";
	
	/**
	 * Properties key for the date of last flush.
	 */
	public static final String LASTFLUSHDATE = "lastflushdate";
	
	/**
	 * Properties key for number of items that have been flushed.
	 */
	public static final String NBITEMSFLUSHED = "nbitemsflushed";
	
	/**
	 * Properties key for number of items that are still pending.
	 */
	public static final String NBITEMSPENDING = "nbitemspending";
	
	/**
	 * Properties key for number of items in error.
	 */
	public static final String NBITEMSERROR = "nbitemserror";

	/**
	 * Properties key for the request processing mode.
	 */
	public static final String REQUEST_PROCESSING_MODE = "mode";

	/**
	 * Properties key for the request processing mode name.
	 */
	public static final String REQUEST_PROCESSING_MODE_NAME = "request.processing.mode.name";

	/**
	 * Properties key for the process state.
	 */
	public static final String ITEM_STATE = "itemstate";

	/**
	 * Properties key for product id
	 */
	public static final String PRODUCT_ID = "productId";

	/**
	 * Topic key for a rollback link event
	 */
	public static final String TOPIC_ROLLBACK_LINK = TOPIC_DLMANAGER_PREFIX + "ROLLBACK_LINK";

	/**
	 * Properties key for the updated requests.
	 */
	public static final String UPDATED_REQUESTS = "updatedRequests";

	/**
	 * Private, so this class is never instantiated and only holds constants.
	 */
	private DownloadManagerConstants() {
	}
}
