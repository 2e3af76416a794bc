/*
 * Matches downloadable items whose product id is in a list of ids. The list is kept by reference,
 * so later changes to the caller's list change what matches.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;

import java.util.List;

public class DownloadableItemIdPredicate implements Predicate<DownloadableItem> {

    private List<Long> ids;

    public DownloadableItemIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        return ids.contains(item.getProductId());
    }

}
