/*
 * Matches downloadable items whose state's integer value equals the integer given at construction,
 * as used for the "state" filter key.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;

public class DownloadableItemStatePredicate implements Predicate<DownloadableItem> {

    private Integer state;

    public DownloadableItemStatePredicate(Integer state) {
        this.state = state;
    }

    @Override
    public boolean apply(DownloadableItem item) {
        return (state == item.getState().getIntValue());

    }

}
