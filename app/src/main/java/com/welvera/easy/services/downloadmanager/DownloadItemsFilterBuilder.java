/*
 * Collects optional download item criteria and turns them into a filter map keyed by
 * DownloadableItemConstants.ID and STATE. Each with* call stores a value and returns the builder
 * for chaining, and build() puts in only the criteria that are actually set.
 */
package com.welvera.easy.services.downloadmanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadItemsFilterBuilder {

    private List<Long> ids;

    private Integer state;

    public DownloadItemsFilterBuilder() {
        // NOTHING TO DO
    }

    public DownloadItemsFilterBuilder withIds(final List<Long> ids) {
        this.ids = ids;
        return this;
    }

    /**
     * A null id leaves any ids set earlier unchanged, while a non-null id replaces them with a
     * fixed-size one-element list.
     */
    public DownloadItemsFilterBuilder withId(final Long id) {
        if(id != null){
            this.ids = Arrays.asList(id);
        }
        return this;
    }

    public DownloadItemsFilterBuilder withState(final Integer state) {
        this.state = state;
        return this;
    }

    public Map<String, Object> build() {

        final Map<String, Object> filter = new HashMap<>();

        // A null or empty id list is left out, so the filter does not restrict by id, and a
        // builder with nothing set yields an empty map.
        if (ids != null && !ids.isEmpty()) {
            filter.put(DownloadableItemConstants.ID,
                    ids);
        }

        if (state != null) {
            filter.put(DownloadableItemConstants.STATE,
                    state);
        }

        return filter;
    }
}
