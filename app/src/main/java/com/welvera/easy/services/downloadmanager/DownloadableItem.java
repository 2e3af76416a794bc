/*
 * Tracks one product's download: its current state, the requests still outstanding for it, and
 * when tracking began. Identity rests on the product id alone, so hash-based collections treat two
 * items for the same product as one entry.
 */
package com.welvera.easy.services.downloadmanager;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

public final class DownloadableItem {
    /**
     * Set once in the constructor to the current time; no shown code changes it.
     */
    private DateTime creationDate;
    /**
     * getPendingRequests returns this set itself, so callers add and remove requests directly.
     */
    private final Set<Request> pendingRequests = new HashSet<Request>();

    private DownloadItemState state = DownloadItemState.IDLE;
    private final Long productId;

    /**
     * The primitive argument is boxed, so productId is never null when built here.
     */
    public DownloadableItem(long productId) {
        this.creationDate = DateTime.now();
        this.productId = productId;
    }

    public DownloadItemState getState() {
        return state;
    }

    public void setState(DownloadItemState state) {
        this.state = state;
    }

    public Long getProductId() {
        return productId;
    }

    public Collection<Request> getPendingRequests() {
        return pendingRequests;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    /**
     * Uses only productId, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        return result;
    }

    /**
     * State, requests and creation date are ignored, so an item for the same product is equal even
     * while it is in a different state.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DownloadableItem)) {
            return false;
        }
        DownloadableItem other = (DownloadableItem) obj;
        return Objects.equals(productId, other.productId);
    }

    @Override
    public String toString() {
        return "DownloadableItem [creationDate=" + creationDate + ", pendingRequest size=" + pendingRequests.size() + ", state=" + state + ", productId=" + productId + "]";
    }
}
