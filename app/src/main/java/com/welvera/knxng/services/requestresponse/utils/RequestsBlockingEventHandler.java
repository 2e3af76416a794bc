package com.welvera.knxng.services.requestresponse.utils;

import com.welvera.osgi.fw.utils.events.AbstractBlockingEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Extended AbstractBlockingEventHandler which will wait a collection of ids against any kind of requests.
 */
public class RequestsBlockingEventHandler extends AbstractBlockingEventHandler {

  /**
   * Constructor for RequestsBlockingEventHandler.
   *
   * @param bc
   * @param propertyMap Map<String,Object>
   * @param topicsToWaitFor String...
   */
  public RequestsBlockingEventHandler(final BundleContext bc, final Map<String, Object> propertyMap, final String... topicsToWaitFor) {
    super(bc, propertyMap, Arrays.asList(topicsToWaitFor), true, true);
  }

  @Override
  protected int getNbExpectedEvents(final boolean topicsOrStrategy) {
    // The expected count is the number of waited ids, whatever topicsOrStrategy is. It is 0 when
    // the properties are not a single collection.
    return getWaitedPropertieValues().size();
  }

  /**
   * Returns the waited values when the single property is a collection, an empty list otherwise.
   *
   * @return Collection<?>
   */
  private Collection<?> getWaitedPropertieValues() {
    // Ids are waited only when there is exactly one property and its value is a Collection; in
    // every other case nothing is waited.
    if (properties.size() == 1 && properties.values().iterator().next() instanceof Collection) {
      return (Collection<?>) properties.values().iterator().next();
    }

    return new ArrayList<>();
  }

  @Override
  protected boolean isEventWaited(final Event event) {
    // Compares the event's "id" with the waited values by equals(), so the types must match: Long
    // 5 does not match Integer 5.
    return getWaitedPropertieValues().contains(event.getProperty("id"));
  }
}
