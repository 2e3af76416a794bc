package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallationHandler;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation so that components calls the onBeforeClosing, onBeforeOpening,
 * onAfterClosing, and onAfterOpening on other components depending on
 * InstallationSwitcherListener
 */
@Component
@Service(InstallationSwitcher.class)
public class InstallationSwitcherImpl implements InstallationSwitcher {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Maximum time to wait for each switcher to complete
	 */
	private static final long SWITCHER_LOADING_TIMEOUT_MS = 5 * 60 * 1000;

	@Reference
	private ConfigurationInstallationHandler confManager;

	/**
	 * Listeners can come and go while the component runs, so the set may change between launches;
	 * with no listeners a switch does nothing.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindSwitcher", unbind = "unbindSwitcher", referenceInterface = InstallationSwitcherListener.class, policy = ReferencePolicy.DYNAMIC)
	private Collection<InstallationSwitcherListener> entityInstallationSwitchers = new CopyOnWriteArrayList<InstallationSwitcherListener>();

	/**
	 * Holds the runnables of the latest launch only, which is the batch waitForSwitchersToComplete
	 * waits on.
	 */
	Collection<SwitcherRunnable> switcherRunnables = new ArrayList<SwitcherRunnable>();

	/**
	 * field entityInstallationSwitchers of type
	 * InstallationSwitcherListener bind method
	 * 
	 * @param switcher
	 *            of type InstallationSwitcherListener
	 */
	protected void bindSwitcher(InstallationSwitcherListener switcher) {
		entityInstallationSwitchers.add(switcher);
	}

	/**
	 * field entityInstallationSwitchers of type
	 * InstallationSwitcherListener unbind method
	 *
	 * @param switcher
	 *            of type InstallationSwitcherListener
	 */
	protected void unbindSwitcher(InstallationSwitcherListener switcher) {
		entityInstallationSwitchers.remove(switcher);
	}

	/**
	 * Only one thread per installationSwitcher is allowed<br>
	 * Limit the thread running to {@link #SWITCHER_LOADING_TIMEOUT_MS}
	 * 
	 * @param topic
	 *            the installation event topic
	 * @param installationId
	 *            the installation id
	 */
	@Override
	public void switchInstallation(String topic, Long installationId) {
		// Every listener runs on its own thread in parallel; this returns once each thread has
		// ended or used up its own wait budget.
		launchSwitchersInThreads(topic, installationId);
		waitForSwitchersToComplete();
	}

	@Override
	public void waitForSwitchersToComplete() {
		for (SwitcherRunnable switcherRunnable : switcherRunnables) {
			// Joins run one after another, each with a fresh budget, so N stuck listeners can
			// block for N times 5 minutes (3 listeners, up to 15 minutes).
			switcherRunnable.join(SWITCHER_LOADING_TIMEOUT_MS);
		}
	}

	@Override
	public void launchSwitchersInThreads(String topic, Long installationId) {
		// Drops references to threads from a previous launch; those threads are not stopped and
		// keep running if still alive.
		switcherRunnables.clear();
		for (InstallationSwitcherListener switcher : entityInstallationSwitchers) {
			switcherRunnables.add(new SwitcherRunnable(switcher, topic, installationId).start());
		}
	}

	/**
	 * field confManager of type ConfigurationInstallationHandler bind method
	 *
	 * @param confManager
	 *            of type ConfigurationInstallationHandler
	 */
	protected void bindConfManager(ConfigurationInstallationHandler confManager) {
		this.confManager = confManager;
	}

	/**
	 * field confManager of type ConfigurationInstallationHandler unbind method
	 * 
	 * @param confManager
	 *            of type ConfigurationInstallationHandler
	 */
	protected void unbindConfManager(ConfigurationInstallationHandler confManager) {
		if (this.confManager == confManager) {
			this.confManager = null;
		}
	}

	/**
	 * One listener call for one topic, on a dedicated thread; one instance per listener per
	 * launch.
	 */
	protected class SwitcherRunnable implements Runnable {
		/**
		 * Length of each join slice; the overall deadline is rechecked after every slice.
		 */
		private static final int JOIN_TIMEOUT_MS = 5 * 1000;

		private final InstallationSwitcherListener switcher;
		private final String topic;
		private final Long installationId;
		private Thread thread;

		protected SwitcherRunnable(InstallationSwitcherListener switcher, String topic, Long installationId) {
			this.switcher = switcher;
			this.topic = topic;
			this.installationId = installationId;
		}

		protected SwitcherRunnable start() {
			thread = new Thread(this);
			thread.start();
			return this;
		}

		/**
		 * join switcher thread with timeout attempt.
		 * 
		 * @param switcherLoadingTimeoutMs
		 *            the maximum time to wait for the switcher thread
		 */
		protected void join(long switcherLoadingTimeoutMs) {
			// Remaining time is recomputed from this deadline after each slice, so time lost in an
			// interrupted join still counts against the budget.
			long timeout = Time.getTick() + switcherLoadingTimeoutMs;
			long remainingTimeMs = switcherLoadingTimeoutMs;
			// An interruption is only logged and the wait goes on until the thread ends or the
			// deadline passes.
			while (thread != null && thread.isAlive() && remainingTimeMs > 0) {
				try {
					thread.join(JOIN_TIMEOUT_MS);
				} catch (InterruptedException e) {
					logger.error("switcher {} interrupted for installation {} {}", switcher.getClass().getSimpleName(), installationId, e);
				}
				remainingTimeMs = timeout - Time.getTick();
			}
			// Only logs; the listener thread is left running past the timeout.
			if (remainingTimeMs < 0 && thread != null && thread.isAlive()) {
				logger.error("timeout reached for switcher {} installation {}", switcher.getClass().getSimpleName(), installationId);
			}
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			// Topics must match these strings exactly; any other topic calls no listener method. A
			// null topic makes the switch throw NullPointerException on the listener thread.
			switch (topic) {
			case "com/welvera/knxng/services/installation/InstallationEvent/BEFORE_CLOSING":
				switcher.onBeforeClosing(installationId);
				break;
			case "com/welvera/knxng/services/installation/InstallationEvent/BEFORE_OPENING":
				switcher.onBeforeOpening(installationId);
				break;
			case "com/welvera/knxng/services/installation/InstallationEvent/AFTER_CLOSING":
				switcher.onAfterClosing(installationId);
				break;
			case "com/welvera/knxng/services/installation/InstallationEvent/AFTER_OPENING":
				switcher.onAfterOpening(installationId);
				break;
			case "com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED":
				switcher.onOpenFailed(installationId);
				break;
			case "com/welvera/knxng/services/installation/InstallationEvent/CLOSE_FAILED":
				switcher.onCloseFailed(installationId);
				break;
			default:
				logger.debug("no action for installation state {}", topic);
				break;
			}
		}

	}
}
