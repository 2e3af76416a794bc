/*
 * Relays simulation events onto REST-facing topics. getTopics pairs each internal simulation topic
 * with the REST topic it is republished under, and sendEvent publishes an event through the bound
 * EventAdmin. The component runtime injects that EventAdmin through the bind and unbind methods,
 * and it must be bound before sendEvent is called.
 */
package com.welvera.easy.simu.datalink.rest.events;

import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class SimulationEventDispatcherImpl extends AbstractEventDispatcher {

  @Reference
  EventAdmin eventAdmin;

  // REST triggers
  private static String REST_TOPIC_PREFIX = "com/welvera/txa100/simulation/";

  // Events topics
  private static String REST_TOPIC_IMPORT_FINISHED = "import/FINISHED";

  private static String REST_TOPIC_IMPORT_RESET = "import/RESET";

  private static String REST_TOPIC_LOADING_START = "loading/START";

  private static String REST_TOPIC_LOADING_STOP = "loading/STOP";

  @Override
  public void sendEvent(final String topic, Map<String, Object> params) {
    // postEvent hands the event to EventAdmin for asynchronous delivery, so this returns before
    // handlers run; params become the event properties.
    final Event event = new Event(topic, params);
    eventAdmin.postEvent(event);
  }

  @Override
  public Map<String, String> getTopics() {
    // Keys are internal topics and values are the REST topics they are republished as. For
    // example, ".../simulation/bus/FINISHED" becomes
    // "com/welvera/txa100/simulation/import/FINISHED".
    Map<String, String> topics = new HashMap<>();
    topics.put("com/welvera/knxng/services/simulation/bus/FINISHED",
        REST_TOPIC_PREFIX + REST_TOPIC_IMPORT_FINISHED);
    topics.put("com/welvera/knxng/services/simulation/bus/RESET",
        REST_TOPIC_PREFIX + REST_TOPIC_IMPORT_RESET);
    topics.put("com/welvera/knxng/services/simulation/loading/START",
        REST_TOPIC_PREFIX + REST_TOPIC_LOADING_START);
    topics.put("com/welvera/knxng/services/simulation/loading/STOP",
        REST_TOPIC_PREFIX + REST_TOPIC_LOADING_STOP);
    return topics;
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  /**
   * The reference is cleared only if the departing service is the one currently bound, so an
   * unbind that arrives after a replacement bind does not drop the newer service.
   */
  protected void unbindEventAdmin(EventAdmin admin) {
    if (this.eventAdmin == admin) {
      this.eventAdmin = null;
    }
  }

}
