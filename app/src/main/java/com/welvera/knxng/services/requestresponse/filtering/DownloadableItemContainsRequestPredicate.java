/*
 * Matches downloadable items whose pending requests include a given request, for use under the
 * "contains_request" key of the downloadable-item filter.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

public class DownloadableItemContainsRequestPredicate implements Predicate<DownloadableItem> {

    private Request request;

    public DownloadableItemContainsRequestPredicate(Request request) {
        this.request = request;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        // A null item, or a null or empty pending list, counts as no match, so contains is only
        // reached on a populated collection.
        if (item == null)
            return false;
        if (CollectionUtils.isNullOrEmpty(item.getPendingRequests()))
            return false;
        return item.getPendingRequests().contains(request);
    }

}
