/*
 * Tracks a download state and creation time for one product alongside its waiting requests.
 * Requests are added, looked up and removed by id, through a synchronized map whose mutating
 * methods are also synchronized on the item. Two items are equal when they share a product id,
 * whatever their requests or state.
 */
package com.welvera.knxng.services.requestresponse.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Holds the pending requests of one product, keyed by request id.
 */
public final class DownloadableItem
{
    private DateTime creationDate;
    /**
     * Wrapped in a synchronized map, so the unsynchronized getters such as getRequest and contains
     * can read it while other threads add or remove.
     */
    private final Map<Long, Request> pendingRequests = Collections.synchronizedMap(new HashMap<Long, Request>());
    /**
     * Starts IDLE; setState assigns without checking the transition.
     */
    private DownloadItemState state = DownloadItemState.IDLE;
    private final Long productId;

    public DownloadableItem(long productId)
    {
        this.creationDate = DateTime.now();
        this.productId = productId;
    }

    public DownloadItemState getState()
    {
        return this.state;
    }

    public void setState(DownloadItemState state)
    {
        this.state = state;
    }

    public Long getProductId()
    {
        return productId;
    }

    /**
     * Returns a read-only view over the live values, not a snapshot, so requests added later show
     * up in it.
     */
    public synchronized Collection<Request> getPendingRequests()
    {
        return Collections.unmodifiableCollection(pendingRequests.values());
    }

    /**
     * Keyed by the request id, so adding a second request with the same id replaces the first.
     */
    public synchronized void add(Request request)
    {
        pendingRequests.put(request.getId(), request);
    }

    public synchronized Request remove(Request requestFinished)
    {
        return pendingRequests.remove(requestFinished.getId());
    }

    /**
     * Matches through Request equality, which compares ids only; e.g. a list holding a request
     * with id 7 drops the pending entry with id 7 even if it is another object. Returns true if
     * anything was removed.
     */
    public synchronized boolean removeAll(List<Request> requestsToRemove)
    {
        return pendingRequests.values().removeAll(requestsToRemove);
    }

    public synchronized void clear()
    {
        pendingRequests.clear();
    }

    public DateTime getCreationDate()
    {
        return this.creationDate;
    }

    /**
     * Uses the product id alone, consistent with equals; for productId 5 the result is 31 + 5 =
     * 36.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (productId == null ? 0 : productId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DownloadableItem))
            return false;
        DownloadableItem other = (DownloadableItem) obj;
        return Objects.equals(this.productId, other.productId);
    }

    @Override
    public String toString()
    {
        return "DownloadableItem [creationDate=" + creationDate + ", pendingRequest size=" + pendingRequests.size()
                + ", state=" + state + ", productId=" + productId + "]";
    }

    public Request getRequest(Long requestId)
    {
        return pendingRequests.get(requestId);
    }

    public boolean contains(Long idRequest)
    {
        return pendingRequests.containsKey(idRequest);
    }

    public synchronized Request remove(Long requestId)
    {
        return pendingRequests.remove(requestId);
    }

    /**
     * A read-only view over the live key set, which follows later additions and removals.
     */
    public Collection<Long> getRequestIds()
    {
        return Collections.unmodifiableCollection(pendingRequests.keySet());
    }

}
