/*
 * Gives installation switcher listeners a default for each of the six switch callbacks, covering
 * before and after closing, before and after opening, and the two failures. Each default only
 * writes a debug line with the installation id. Subclasses override just the steps they act on,
 * and an override that does not call super loses that line.
 */
package com.welvera.knxng.services.installation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the installation switcher listeners: each step is logged, and does nothing more unless
 * the listener overrides it.
 */
public abstract class AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

	/**
	 * The logger is named after the runtime class, so a subclass's lines appear under the
	 * subclass's name, not this base class.
	 */
	private final Logger switcherLogger = LoggerFactory.getLogger(getClass());

	@Override
	public void onBeforeClosing(Long installationId) {
		switcherLogger.debug("onBeforeClosing for installation {}", installationId);
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		switcherLogger.debug("onBeforeOpening for installation {}", installationId);
	}

	@Override
	public void onAfterClosing(Long installationId) {
		switcherLogger.debug("onAfterClosing for installation {}", installationId);
	}

	@Override
	public void onAfterOpening(Long installationId) {
		switcherLogger.debug("onAfterOpening for installation {}", installationId);
	}

	@Override
	public void onOpenFailed(Long installationId) {
		switcherLogger.debug("onOpenFailed for installation {}", installationId);
	}

	@Override
	public void onCloseFailed(Long installationId) {
		switcherLogger.debug("onCloseFailed for installation {}", installationId);
	}
}
