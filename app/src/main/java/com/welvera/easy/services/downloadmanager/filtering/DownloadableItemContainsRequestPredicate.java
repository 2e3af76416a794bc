/*
 * Guava predicate that matches a DownloadableItem whose pending requests include the request given
 * at construction.
 */
package com.welvera.easy.services.downloadmanager.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.downloadmanager.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

/**
 * A {@link Predicate} testing whether a {@link DownloadableItem} has the given {@link Request} among its pending
 * requests.
 */

public class DownloadableItemContainsRequestPredicate implements Predicate<DownloadableItem> {
    private Request request;

    public DownloadableItemContainsRequestPredicate(Request request) {
        this.request = request;
    }

    @Override
    public boolean apply(DownloadableItem downloadableItem) {
        // A null item, or one with no pending requests, never matches; otherwise membership uses
        // the request's equals.
        if (downloadableItem == null || CollectionUtils.isNullOrEmpty(downloadableItem.getPendingRequests())) {
            return false;
        } else {
            return downloadableItem.getPendingRequests().contains(request);
        }
    }
}
