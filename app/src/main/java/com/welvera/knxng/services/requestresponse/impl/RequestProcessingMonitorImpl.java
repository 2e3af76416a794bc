package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.RequestProcessingMonitor;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * This component is responsible for tracking the progress of requests processing.
 * When the first monitored request start event is received, a download started event is posted and any pending
 * timer is stopped. Any other event (re)starts a single timer; when it expires, a download finished event is posted.
 */
@Component(immediate = true)
@Service(RequestProcessingMonitor.class)
public class RequestProcessingMonitorImpl extends AbstractAsyncEventHandler implements RequestProcessingMonitor, TimerListener {

  /**
   * Delay passed to the timer when an END (or any non-START) event arrives; DOWNLOAD_FINISHED is
   * posted only if no START comes in before it runs out.
   */
  private static final int TIMER_PERIOD = 5000;

  @Reference
  private EventAdmin eventAdmin;

  @Reference
  private Timer timer;

  // event state
  private ServiceRegistration serviceRegistration;
  /**
   * True from the posted DOWNLOAD_STARTED until the timer posts DOWNLOAD_FINISHED, so a run of
   * START events yields a single DOWNLOAD_STARTED.
   */
  private boolean eventStarted = false;

  @Activate
  protected void activate(final ComponentContext ctxt) {
    // create the event handler
    if (serviceRegistration == null) {
      // The guard keeps a repeated activate from registering this handler a second time.
      registerEvent(ctxt);
    }
  }

  /**
   * Register the event listener.
   *
   * @param ctxt
   */
  private void registerEvent(final ComponentContext ctxt) {
    final Dictionary<String, Object> dict = new Hashtable<String, Object>();
    final String[] topics =
        new String[] {"com/welvera/knxng/services/requestEvent/Request/STARTED",
            "com/welvera/knxng/services/requestEvent/Request/END"
        };
    dict.put("event.topics", topics);
    serviceRegistration = ctxt.getBundleContext().registerService(EventHandler.class.getName(), this, dict);
  }

  @Deactivate
  protected void deactivate() {
    // unregister event if needed
    if (serviceRegistration != null) {
      serviceRegistration.unregister();
      serviceRegistration = null;
    }
    // stop a pending timer so it cannot fire on an inactive component
    timer.removeListener(this, 0);
  }

  /**
   * Synchronized together with timer(), so the flag and the timer are never changed by both at the
   * same time.
   */
  @Override
  protected synchronized void doHandleEvent(final Event event) {
    String topic = event.getTopic();
    switch (topic) {
      // Every START cancels the pending timer, even an unmonitored or repeated one; only the first
      // monitored START posts DOWNLOAD_STARTED.
      case "com/welvera/knxng/services/requestEvent/Request/STARTED":

        // here we have to notify a request that is started
        if (!eventStarted) {
          // if we are monitored
          if (isMonitored(event)) {
            // first request started since a long time
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_STARTED", (Map) null));
            eventStarted = true;
          }
        }

        // stop the potentially old timer
        timer.removeListener(this, 0);
        break;

      // END shares the default branch, so the timer runs from the last non-START event received.
      case "com/welvera/knxng/services/requestEvent/Request/END":
      default:
        // (re)start the timer that signals the end of the processing
        timer.addNotifyListener(this, 1, 0, TIMER_PERIOD, 0);
    }
  }

  private boolean isMonitored(final Event event) {
    // A missing "monitored" property counts as monitored; a value that is not a Boolean makes the
    // cast throw ClassCastException.
    final Boolean isMonitored = (Boolean) event.getProperty("monitored");
    return isMonitored == null ? true : isMonitored.booleanValue();
  }

  @Override
  public synchronized void timer(final int TIdentifier) {
    // Also runs after an END that had no monitored START before it, so DOWNLOAD_FINISHED can be
    // posted without a matching DOWNLOAD_STARTED.
    eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED", (Map) null));
    eventStarted = false;
  }

  @Override
  public boolean isStarted() {
    return eventStarted;
  }

  /**
   * OSGI Binding.
   *
   * @param eventAdmin
   */
  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  /**
   * OSGI Unbinding.
   *
   * @param admin
   */
  protected void unbindEventAdmin(EventAdmin admin) {
    // The reference is cleared only when the unbound instance is the current one, so a late unbind
    // after a rebind keeps the new service.
    if (eventAdmin == admin) {
      eventAdmin = null;
    }
  }

  /**
   * OSGi Binding.
   *
   * @param timer
   */
  protected void bindTimer(Timer timer) {
    this.timer = timer;
  }

  /**
   * OSGi Unbinding.
   *
   * @param timer
   */
  protected void unbindTimer(Timer timer) {
    // Same rule as for EventAdmin: an unbind of a service that was already replaced leaves the
    // current timer in place.
    if (this.timer == timer) {
      this.timer = null;
    }
  }

}
