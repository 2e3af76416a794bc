/*
 * Declares the persistence contract for requests and downloadable items. It covers storing,
 * filtering, updating and removing requests, and marking items in error from an OSGi Event. It
 * also records product state, the downloader state and the last flush date. Filters are maps from
 * String keys to Object values, so the accepted keys come from implementors, not from the type.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.DownloaderState;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;

public interface DownloadItemDAO {

	public abstract List<Long> getProductRequestIds(Long productId);

	public abstract Collection<DownloadableItem> getDownloadableItems(
			Map<String, Object> filters);

	public abstract void removeRequestById(Long requestId);

	/**
	 * Takes a whole OSGi Event, so the implementation decides which event properties identify the
	 * items to mark.
	 */
	public abstract boolean setDownloadItemsInError(Event event);

	public abstract void updateProductState(Long productId, ProductState state);

	public abstract DownloaderState getDownloadState();

	/**
	 * Uses a Joda-Time DateTime, and the flush date is written by updateFlushDate.
	 */
	public abstract DateTime getLastFlushDate();

	public abstract void clear();

	/**
	 * Takes no argument, so the implementation picks the date that getLastFlushDate later returns.
	 */
	public abstract void updateFlushDate();

	public abstract void setDownloadState(DownloaderState stopping);

	public abstract void persistRequest(Request request)
			throws RequestResponseException;

	public abstract List<Request> getFilteredWaitingRequestsFromPersistence(
			Map<String, Object> filter);

	public abstract Collection<Request> getAllFromPersistence();

	public abstract void removeRequests(Map<String, Object> filters);

	public abstract void update(Collection<Request> requests);

}
