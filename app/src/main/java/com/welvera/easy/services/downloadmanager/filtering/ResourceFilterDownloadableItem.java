/*
 * Turns a map of filter criteria into Guava predicates over DownloadableItem and hands them to the
 * inherited filter. The keys "id", "state" and "contains_request" each map to one predicate type.
 * Unknown keys, and values of the wrong type, add no predicate and are only logged. How the
 * predicates combine is decided by AbstractResourceFilter.
 */
package com.welvera.easy.services.downloadmanager.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.downloadmanager.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To filter in function of the product id, the state or a contained request
 */

public class ResourceFilterDownloadableItem extends AbstractResourceFilter<DownloadableItem> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A null filter returns the input collection itself; an empty map still goes through
     * super.filter with no predicates.
     */
    public Collection<DownloadableItem> filter(Collection<DownloadableItem> groupLinks, Map<String, Object> filter) {
        if (filter == null) {
            return groupLinks;
        }
        final List<Predicate<DownloadableItem>> predicates = getPredicates(filter);
        return super.filter(groupLinks, predicates);
    }

    /**
     * Predicates follow the map's iteration order, one per recognised key.
     */
    private List<Predicate<DownloadableItem>> getPredicates(Map<String, Object> filter) {
        final List<Predicate<DownloadableItem>> predicates = new ArrayList<>();
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case "id":
                    addIdPredicate(predicates, value);
                    break;
                case "state":
                    addStatePredicate(predicates, value);
                    break;
                case "contains_request":
                    addContainsRequestPredicate(predicates, value);
                    break;
                default:
                    logger.debug("No predicate found for {} in ResourceFilterDownloadableItem", entry.getKey());
            }
        }
        return predicates;
    }

    private void addStatePredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Only an Integer is accepted; a Long or String state value is ignored with a warning.
        if (value instanceof Integer) {
            predicates.add(new DownloadableItemStatePredicate((Integer) value));
        } else {
            logger.warn("The filter is not a Integer, this filter is ignored.");
        }
    }

    private void addIdPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Only the container type is checked; the elements are cast unchecked to Long.
        if (value instanceof List) {
            predicates.add(new DownloadableItemIdPredicate((List<Long>) value));
        } else {
            logger.warn("The filter is not a list of long, this filter is ignored.");
        }
    }

    private void addContainsRequestPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Needs a Request instance, which the predicate later looks for among each item's pending
        // requests.
        if (value instanceof Request) {
            predicates.add(new DownloadableItemContainsRequestPredicate((Request) value));
        } else {
            logger.warn("The filter is not a Request, this filter is ignored.");
        }
    }
}
