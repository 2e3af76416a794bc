/*
 * Filters a collection of requests by a key-value map, turning each recognised key into a
 * predicate and passing the list to the inherited AbstractResourceFilter.filter. The keys "id",
 * "stateIsNot", "group_contains_product_only", "group_contains_product_and_linked" and
 * "group_contains_channel" each map to one predicate class. The three group keys share
 * checkLongValue, so they accept only a Long. Unknown keys and mismatched value types are logged
 * at info level and skipped.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterRequest extends AbstractResourceFilter<Request> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public Collection<Request> filter(Collection<Request> requests, Map<String, Object> filter) {
        // Unlike the downloadable-item filter, a null map is not short-circuited: getPredicates
        // still returns a list, so the inherited filter runs in every case.
        List<Predicate<Request>> predicates = getPredicates(filter);
        return super.filter(requests, predicates);
    }

    private List<Predicate<Request>> getPredicates(Map<String, Object> filter) {
        List<Predicate<Request>> predicates = new ArrayList<>();
        if (filter != null)
            for (Map.Entry<String, Object> filterItem : filter.entrySet()) {
                Object value = filterItem.getValue();

                switch (filterItem.getKey()) {
                case "id":
                    addRequestIdPredicate(predicates, value);
                    break;
                case "group_contains_product_only":
                    addRequestGroupContainsProductPredicate(predicates, value);
                    break;
                case "stateIsNot":
                    addRequestStateIsNot(predicates, value);
                    break;
                case "group_contains_product_and_linked":
                    addRequestGroupContainsProductLinkedPredicate(predicates, value);
                    break;
                case "group_contains_channel":
                    addRequestGroupContainsChannelPredicate(predicates, value);
                    break;
                default:
                    logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterRequest",
                            filterItem.getKey());

                }

            }
        // This predicate is appended after the loop whatever the map holds, so the list is never
        // empty. For example, a null or empty filter produces exactly one predicate, the
        // non-poison check.
        predicates.add(new NonPoisonRequestPredicate());
        return predicates;
    }

    private void addRequestStateIsNot(List<Predicate<Request>> predicates, Object value) {
        // The value must be a MessageState. The predicate built from it keeps requests whose state
        // differs from that value.
        if (value instanceof MessageState)
            predicates.add(new StateIsNotPredicate((MessageState) value));
        else
            logger.info("the filter is not a string, this filter is ignored.");
    }

    private void addRequestIdPredicate(List<Predicate<Request>> predicates, Object value) {
        // Only the List type is checked. The elements are cast unchecked and are assumed to be
        // Long request ids.
        if (value instanceof List<?>)
            predicates.add(new RequestIdPredicate((List<Long>) value));
        else
            logger.info("the filter is not a list of long, this filter is ignored.");
    }

    /**
     * Reports whether the value is a Long and logs when it is not. An Integer such as 5 fails this
     * check, so callers must box product and channel ids as Long.
     */
    private boolean checkLongValue(Object value) {
        boolean isLong = value instanceof Long;
        if (!isLong)
            logger.info("the filter is not a long, this filter is ignored.");
        return isLong;
    }

    private void addRequestGroupContainsProductPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value))
            predicates.add(new RequestGroupContainsProductPredicate((Long) value));
    }

    private void addRequestGroupContainsProductLinkedPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value))
            predicates.add(new RequestGroupContainsProductLinkedPredicate((Long) value));
    }

    private void addRequestGroupContainsChannelPredicate(List<Predicate<Request>> predicates, Object value) {
        if (checkLongValue(value))
            predicates.add(new RequestGroupContainsChannelPredicate((Long) value));

    }

}
