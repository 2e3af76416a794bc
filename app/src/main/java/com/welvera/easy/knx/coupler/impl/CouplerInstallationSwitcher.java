/*
 * Ties the RF coupler to the installation lifecycle through callbacks from the installation
 * switcher, each of which first calls the base class. Before opening it deletes the coupler,
 * caches ids, opens the coupler session and resets discovery. After opening it loads the coupler
 * from persistence and runs the first discovery on a pool thread via run, which closes that
 * session when done; a failed open deletes the coupler and closes the session instead. Before
 * closing it waits for filters to end, saves the configuration and stops discovery; a failed close
 * deletes the coupler.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerConfigurationPersistence;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.utils.session.impl.CouplerSessionManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(InstallationSwitcherListener.class)
@Component(immediate = true)
public class CouplerInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener,
    Runnable {
  Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Logged for every caught coupler failure in this class, on the opening and failure paths as
   * well as on save.
   */
  private static final String ERROR_MSG_SAVE = "Error while saving the configuration of the RF coupler on installation close.";

  @Reference
  private KnxCouplerService knxCouplerService;

  @Reference
  private CouplerConfigurationPersistence couplerConfigurationPersistence;

  @Reference
  ConsumerManager consumerManager;

  @Reference
  private CouplerDiscoverer couplerDiscoverer;

  @Reference
  private CouplerSessionManager couplerSessionManager;

  @Reference
  private ThreadPoolManager threadPoolManager;

  @Override
  public void onBeforeClosing(Long installationId) {
    super.onBeforeClosing(installationId);

    // Wait for coupler filters to end
    knxCouplerService.waitForFilterEnd();

    try {
      // Runs only after waitForFilterEnd returns; a save failure is logged and discovery is still
      // stopped.
      knxCouplerService.saveConfiguration();
    }
    catch (KnxCouplerException e) {
      logger.error(ERROR_MSG_SAVE, e);
    }

    // stop discovery of other couplers
    couplerDiscoverer.stopDiscovery();
  }

  @Override
  public void onBeforeOpening(Long installationId) {
    super.onBeforeOpening(installationId);
    try {
      // If deleting throws, cacheIds is skipped, but the session is still opened and discovery
      // reset below.
      knxCouplerService.deleteCoupler();
      // The id cache is built for the consumer manager's current request processing mode.
      couplerConfigurationPersistence.cacheIds(consumerManager.getRequestProcessingMode());
    }
    catch (KnxCouplerException e) {
      logger.error(ERROR_MSG_SAVE, e);
    }

    // prepare couplerSessionManager at installation opening
    couplerSessionManager.open(this);

    // reset discoveredCouplers at opening
    couplerDiscoverer.reset();
  }

  @Override
  public void onOpenFailed(Long installationId) {
    super.onOpenFailed(installationId);
    try {
      // On failed open or close the coupler is deleted; a failure is logged and not rethrown.
      knxCouplerService.deleteCoupler();
    }
    catch (KnxCouplerException e) {
      logger.error(ERROR_MSG_SAVE, e);
    }

    // close the session opened at installation opening, as discovery will not run
    couplerSessionManager.close();
  }

  @Override
  public void onCloseFailed(Long installationId) {
    super.onCloseFailed(installationId);
    try {
      knxCouplerService.deleteCoupler();
    }
    catch (KnxCouplerException e) {
      logger.error(ERROR_MSG_SAVE, e);
    }
  }

  @Override
  public void onAfterOpening(Long installationId) {
    super.onAfterOpening(installationId);
    // The load has returned before the discovery task is queued.
    knxCouplerService.loadFromPersistence();

    // start immediately the discovery for the first time.
    // use a runnable to avoid blocking the opening thread
    threadPoolManager.execute(this, "first coupler discovery");
  }

  @Override
  public void run() {
    // The finally block closes the session even when startPeriodicDiscovery throws, pairing with
    // the open in onBeforeOpening.
    try {
      couplerDiscoverer.startPeriodicDiscovery();
    }
    finally {
      // close the session opened at installation opening
      couplerSessionManager.close();
    }
  }


  /* Bind & Unbind */

  protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
    this.knxCouplerService = knxCouplerService;
  }

  protected void unbindKnxCouplerService(KnxCouplerService service) {
    // Each unbind clears its field only when the departing service is the bound one, so a late
    // unbind of a replaced service keeps the newer one.
    if (knxCouplerService == service) {
      knxCouplerService = null;
    }
  }

  protected void bindCouplerConfigurationPersistence(CouplerConfigurationPersistence couplerConfigurationPersistence) {
    this.couplerConfigurationPersistence = couplerConfigurationPersistence;
  }

  protected void unbindCouplerConfigurationPersistence(CouplerConfigurationPersistence persistence) {
    if (couplerConfigurationPersistence == persistence) {
      couplerConfigurationPersistence = null;
    }
  }

  protected void bindConsumerManager(ConsumerManager consumerManager) {
    this.consumerManager = consumerManager;
  }

  protected void unbindConsumerManager(ConsumerManager manager) {
    if (consumerManager == manager) {
      consumerManager = null;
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

  protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
    this.couplerSessionManager = couplerSessionManager;
  }

  protected void unbindCouplerSessionManager(CouplerSessionManager manager) {
    if (couplerSessionManager == manager) {
      couplerSessionManager = null;
    }
  }

  protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
    this.threadPoolManager = threadPoolManager;
  }

  protected void unbindThreadPoolManager(ThreadPoolManager manager) {
    if (threadPoolManager == manager) {
      threadPoolManager = null;
    }
  }
}
