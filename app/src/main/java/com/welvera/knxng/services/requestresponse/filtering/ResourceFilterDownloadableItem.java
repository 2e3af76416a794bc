/*
 * Filters a collection of downloadable items by a key-value map: each recognised key becomes one
 * predicate, and the resulting list is handed to the inherited AbstractResourceFilter.filter. The
 * keys "id", "state" and "contains_request" map to the id, state and pending-request predicates.
 * Any other key, or a value of the wrong type, is logged and skipped, so a bad filter entry widens
 * the result instead of raising an error.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterDownloadableItem extends AbstractResourceFilter<DownloadableItem> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public Collection<DownloadableItem> filter(Collection<DownloadableItem> groupLinks, Map<String, Object> filter) {
        // A null filter returns the input collection itself, without calling the inherited filter.
        // An empty map instead yields an empty predicate list that still goes through the
        // inherited filter.
        if (filter == null)
            return groupLinks;
        List<Predicate<DownloadableItem>> predicates = getPredicates(filter);
        return super.filter(groupLinks, predicates);
    }

    private List<Predicate<DownloadableItem>> getPredicates(Map<String, Object> filter) {
        List<Predicate<DownloadableItem>> predicates = new ArrayList<>();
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
                break;
            }
        }
        return predicates;
    }

    private void addStatePredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Only an Integer is accepted, so a Long or String state value is logged and dropped.
        if (value instanceof Integer)
            predicates.add(new DownloadableItemStatePredicate((Integer) value));
        else
            logger.warn("The filter is not a Integer, this filter is ignored.");
    }

    private void addIdPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        // Only the List type is checked, not its elements. The cast is unchecked, so the list is
        // assumed to hold Long product ids.
        if (value instanceof List<?>)
            predicates.add(new DownloadableItemIdPredicate((List<Long>) value));
        else
            logger.warn("The filter is not a list of long, this filter is ignored.");
    }

    private void addContainsRequestPredicate(List<Predicate<DownloadableItem>> predicates, Object value) {
        if (value instanceof Request)
            predicates.add(new DownloadableItemContainsRequestPredicate((Request) value));
        else
            logger.warn("The filter is not a Request, this filter is ignored.");
    }

}
