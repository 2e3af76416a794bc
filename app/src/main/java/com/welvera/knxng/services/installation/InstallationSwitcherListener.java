package com.welvera.knxng.services.installation;

/**
 * A service that follows the installation switches: it is called at each step of the opening and
 * closing of an installation, to load or clear its own data.
 */
public interface InstallationSwitcherListener {

	void onBeforeClosing(Long installationId);

	void onBeforeOpening(Long installationId);

	void onAfterClosing(Long installationId);

	void onAfterOpening(Long installationId);

	void onOpenFailed(Long installationId);

	void onCloseFailed(Long installationId);
}
