package com.welvera.easy.services.downloadmanager.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.downloadmanager.DownloadableItem;

/**
 * Allows to filter in function of the state of the {@link DownloadableItem}.
 */

public class DownloadableItemStatePredicate implements Predicate<DownloadableItem> {
    private Integer state;

    public DownloadableItemStatePredicate(Integer state) {
        this.state = state;
    }

    /**
     * The state given to the constructor must not be null, because it is unboxed here for the int
     * comparison.
     */
    @Override
    public boolean apply(DownloadableItem downloadableItem) {
        return state.intValue() == downloadableItem.getState().getIntValue();
    }
}
