/*
 * Guava predicate that matches a DownloadableItem whose product id is in the given list.
 */
package com.welvera.easy.services.downloadmanager.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.downloadmanager.DownloadableItem;

import java.util.List;

public class DownloadableItemIdPredicate implements Predicate<DownloadableItem> {
    private List<Long> ids;

    public DownloadableItemIdPredicate(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean apply(DownloadableItem input) {
        // Matching is by getProductId, compared with the list's equals.
        return ids.contains(input.getProductId());
    }
}
