/*
 * Builds link predicates from a map of filter names to values and passes them to the inherited
 * resource filter. Each entry's key selects one builder. The builder adds a predicate only when
 * the value has the expected runtime type; otherwise it logs an error naming that type. Unknown
 * keys are logged at info level and skipped, and a null map returns the links unchanged.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterLink extends AbstractResourceFilter<Link> {
  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Each builder's error log fills the {} placeholder with the name of the type it expected.
   */
  private static final String THE_FILTER_IS_NOT_A_LOG_MESSAGE = "the filter is not a {}, this filter is ignored.";

  public Collection<Link> filter(Collection<Link> links,
      Map<String, Object> filter) {
    List<Predicate<Link>> predicates = new ArrayList<Predicate<Link>>();
    // Without a map, no predicate is applied and the same collection instance comes back.
    if (filter == null) {
      return links;
    }
    // Each entry adds at most one predicate. For example, {"channel.id": Set.of(3L)} adds one
    // LinkChannelIdPredicate, because that builder accepts any Collection, not only lists.
    for (Map.Entry<String, Object> entry : filter.entrySet()) {
      Object value = entry.getValue();
      if ("channel.id".equals(entry.getKey())) {
        addLinkChannelIdPredicate(predicates, value);
      } else if (LinkConstants.DATAPOINT_ID.getValue().equals(entry.getKey())) {
        addLinkDatapointIdPredicate(predicates, value);
      } else if (LinkConstants.OUTPUT_CHANNEL_DATAPOINT.getValue().equals(entry.getKey())) {
        addLinkOutputChannelDatapointPredicate(predicates, value);
      } else if (LinkConstants.INPUT_CHANNEL_DATAPOINT.getValue().equals(entry.getKey())) {
        addLinkInputChannelDatapointPredicate(predicates, value);
      } else if (LinkConstants.GROUP_ADDRESS.getValue().equals(entry.getKey())) {
          addLinkGroupAddressPredicate(predicates, value);
      }else if (LinkConstants.LINK_STATE.getValue().equals(entry.getKey())) {
          addLinkStatePredicate(predicates, value);
      } else {
        logger.info(
            "Tried to filter using a {}, but this is not supported in ResourceFilterLink",
            entry.getKey());
      }
    }
    return super.filter(links, predicates);
  }

  private void addLinkDatapointIdPredicate(List<Predicate<Link>> predicates,
      Object value) {
    // The datapoint id matches on either side of the link. The input- and output-specific keys
    // restrict the match to one side.
    if (value instanceof Long) {
      predicates.add(new LinkDatapointIdPredicate((Long) value));
    } else {
      logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "DatapointId");
    }
  }

  private void addLinkStatePredicate(List<Predicate<Link>> predicates,
          Object value) {
      // Needs a LinkState instance, so a state name given as a String is rejected and logged.
      if (value instanceof LinkState) {
          predicates.add(new LinkStatePredicate((LinkState) value));
      } else {
          logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "LinkedState");
      }
  }

  private void addLinkGroupAddressPredicate(List<Predicate<Link>> predicates,
          Object value) {
      // Needs a GroupAddress object, unlike the group-link filter, which takes the address as a
      // String.
      if (value instanceof GroupAddress) {
          predicates.add(new LinkGroupAddressPredicate((GroupAddress) value));
      } else {
          logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "GroupAddress");
      }
  }

  private void addLinkInputChannelDatapointPredicate(
      List<Predicate<Link>> predicates, Object value) {
    if (value instanceof Long) {
      predicates.add(new LinkInputChannelDatapointPredicate((Long) value));
    } else {
      logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "Long");
    }
  }

  private void addLinkOutputChannelDatapointPredicate(
      List<Predicate<Link>> predicates, Object value) {
    if (value instanceof Long) {
      predicates.add(new LinkOutputChannelDatapointPredicate((Long) value));
    } else {
      logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "Long");
    }
  }

  private void addLinkChannelIdPredicate(List<Predicate<Link>> predicates,
      Object value) {
    // Any Collection is accepted. LinkChannelIdPredicate copies its elements, and the unchecked
    // cast cannot verify that they are Long.
    if (value instanceof Collection) {
      @SuppressWarnings("unchecked")
      Collection<Long> ids = (Collection<Long>) value;
      predicates.add(new LinkChannelIdPredicate(ids));
    } else {
      logger.error(THE_FILTER_IS_NOT_A_LOG_MESSAGE, "List<Long>");
    }
  }
}
