/*
 * Coordinates starting and stopping the RF coupler's filters so that a locked operation is not cut
 * short. startAndLockFilters sets an in-progress flag; startFilters and stopFilters wait on a
 * shared monitor until unlockAndStopFilters clears it or five minutes pass. Unlocking does not
 * stop the filters at once: it schedules timer id 0 after the configured refresh time. The timer
 * callback then stops them unless the flag was set again, and any successful start cancels that
 * pending stop. Every shown change to the flag happens while holding that monitor.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilter;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Property(label = "coupler filter timer", description = "the refresh time for the coupler Filter", name = CouplerFiltersControllerServiceImpl.FILTER_TIMER_REFRESH_TIME, value = "2000")
public class CouplerFiltersControllerServiceImpl implements CouplerFiltersControllerService, TimerListener {
  /**
   * Upper bound, in minutes, that startFilters and stopFilters wait for a locked operation before
   * forcing the flag off.
   */
  private static final int MAX_WAITING_TIME_MIN = 5;
  private Logger logger = LoggerFactory.getLogger(getClass());

  @Reference
  private KnxCouplerService couplerService;

  @Reference
  private Timer timer;

  @Reference
  private CouplerDiscoverer couplerDiscoverer;

  private long timerRefreshTime;
  protected static final String FILTER_TIMER_REFRESH_TIME = "couplerFilterTimerRefreshTime";

  /**
   * True from startAndLockFilters until unlockAndStopFilters or a wait timeout; while true the
   * timer callback leaves the filters running.
   */
  private volatile boolean isOperationWithFiltersInProgress = false;
  /**
   * Serves both as the monitor for every filter operation and as the object waited on and
   * notified.
   */
  private final Object lockOperationWithFiltersInProgress = new Object();

  @Activate
  @Modified
  protected void activate(final Map<String, Object> map) {
    // The value arrives as a String and is parsed as milliseconds; with the default "2000" the
    // unlock log reads 2 sec (2000 / 1000) and the delayed stop fires after 2000 ms.
    this.timerRefreshTime = Long.valueOf((String) map.get(FILTER_TIMER_REFRESH_TIME));
  }

  @Override
  public void startFilters(RfFilter couplerFilter) throws KnxCouplerException {
    synchronized (lockOperationWithFiltersInProgress) {
      // The wait releases the monitor while blocked, which lets unlockAndStopFilters get in and
      // clear the flag.
      waitOperationWithFiltersFinished(MAX_WAITING_TIME_MIN);
      doStartFilters(couplerFilter);
    }
  }

  @Override
  public void startAndLockFilters(RfFilter couplerFilter) throws KnxCouplerException {
    synchronized (lockOperationWithFiltersInProgress) {
      // Takes the flag without waiting, even if another locked operation still holds it.
      isOperationWithFiltersInProgress = true;
      doStartFilters(couplerFilter);
    }
  }

  private void doStartFilters(RfFilter couplerFilter) throws KnxCouplerException {
    // Frames 2 and 3 of the stack are the public method that called this one and its caller, so
    // the log shows who started the filters; a shorter stack pads the copy with null.
    logger.debug("start coupler filters from {}", Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 2, 4)));
    if (couplerService.isCouplerAvailable()) {
      // Cancels a stop scheduled by unlockAndStopFilters before configuring, so filters started
      // again are not ended by the earlier timer.
      timer.removeListener(this, 0);
      couplerService.configureFilters(couplerFilter);
    }
    else {
      // With no coupler nothing is configured and any pending stop timer stays armed.
      throw new KnxCouplerException("No coupler available", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
    }
  }


  @Override
  public void unlockAndStopFilters() {
    synchronized (lockOperationWithFiltersInProgress) {
      logger.debug("stop coupler filters in {} sec from {}", (timerRefreshTime / 1000),
          Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 2, 4)));
      isOperationWithFiltersInProgress = false;
      // Wakes threads blocked in waitOperationWithFiltersFinished so they see the cleared flag
      // without waiting out their one-second poll.
      lockOperationWithFiltersInProgress.notifyAll();


      // start timer to stop coupler filters if no one have restart them
      timer.addNotifyListener(this, 1, 0, timerRefreshTime, 0);
    }
  }

  /* End filters */
  @Override
  public void timer(final int id) {
    // The id is not checked; any notification tries the stop, which is skipped if a lock was taken
    // after the timer was armed, and a failure is logged, not rethrown.
    synchronized (lockOperationWithFiltersInProgress) {
      if (!isOperationWithFiltersInProgress) {
        try {
          doStopFilters();
        }
        catch (KnxCouplerException e) {
          logger.error("Can't stop Coupler Filters", e);
        }
      }
    }
  }

  @Override
  public void stopFilters() throws KnxCouplerException {
    synchronized (lockOperationWithFiltersInProgress) {
      // Same wait as startFilters, so an explicit stop does not end filters a locked operation
      // still uses until it is released or five minutes pass.
      waitOperationWithFiltersFinished(MAX_WAITING_TIME_MIN);
      doStopFilters();
    }
  }

  private void doStopFilters() throws KnxCouplerException {
    logger.debug("stop coupler filters from {}", Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 2, 4)));
    if (couplerService.isCouplerAvailable()) {
      couplerService.configureFiltersEnd();
    }
    else {
      throw new KnxCouplerException("No coupler available", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
    }
  }

  /**
   * wait for filters operation to finish, if filters operation is not finished after
   * maxMinutesToWait minutes the error is logged and the operation is considered finished
   * 
   * @param maxMinutesToWait
   */
  protected void waitOperationWithFiltersFinished(int maxMinutesToWait) {
    // The deadline is fixed before the loop; with maxMinutesToWait 5 a waiter loops for about five
    // minutes at most, waking each second to check it.
    DateTime stopTime = DateTime.now().plusMinutes(maxMinutesToWait);
    while (isOperationWithFiltersInProgress) {
      // break if maxMinutesToWait is reached
      if (DateTime.now().isAfter(stopTime)) {
        break;
      }
      // wait needs the caller to hold lockOperationWithFiltersInProgress, which both public
      // callers do.
      try {
        // wait for notify or 1 sec
        lockOperationWithFiltersInProgress.wait(1000);
      }
      catch (InterruptedException e) {
        // An interrupt does not end the wait; the loop checks the flag and deadline again.
        logger.debug("thread interrupted while waiting", e);
      }
    }
    // Reached only on timeout: the flag is forced off and other waiters are woken so they proceed
    // too.
    if (isOperationWithFiltersInProgress) {
      logger.error("Timeout of {} minutes has been reached while waiting for RF operation with filters to finish", maxMinutesToWait);
      isOperationWithFiltersInProgress = false;
      lockOperationWithFiltersInProgress.notifyAll();
    }
  }

  public long getTimerRefreshTime() {
    return timerRefreshTime;
  }

  protected void bindCouplerService(KnxCouplerService couplerService) {
    this.couplerService = couplerService;
  }

  protected void unbindCouplerService(KnxCouplerService service) {
    // Each unbind clears its field only when the departing service is the bound one.
    if (couplerService == service) {
      couplerService = null;
    }
  }

  protected void bindTimer(Timer timer) {
    this.timer = timer;
  }

  protected void unbindTimer(Timer timer) {
    if (this.timer == timer) {
      this.timer = null;
    }
  }

  protected void bindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
    this.couplerDiscoverer = couplerDiscoverer;
  }

  protected void unbindCouplerDiscoverer(CouplerDiscoverer discoverer) {
    if (couplerDiscoverer == discoverer) {
      couplerDiscoverer = null;
    }
  }
}
