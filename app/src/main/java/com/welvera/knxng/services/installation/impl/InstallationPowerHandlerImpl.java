package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.osgi.fw.services.power.PowerHandler;
import com.welvera.osgi.fw.services.power.PowerServicePriority;
import com.welvera.osgi.fw.services.power.exception.PowerHandlerException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Manages the power status of KNXNG platform. contributes to save installation
 * data before going to power off mode
 */
@Component(immediate = true)
@Service
public class InstallationPowerHandlerImpl implements PowerHandler {

	/**
	 * Static mandatory references: the component is active only while both services are bound, so
	 * onPowerDown can use installationDAO without a null check.
	 */
	@Reference
	private InstallationDAO installationDAO;
	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Override

	/**
	 * Save data before power off
	 */
	public void onPowerDown() throws PowerHandlerException {

		// Closing the current installation is the only step taken on power down; any exception it
		// throws reaches the power service caller.
		installationDAO.closeCurrentInstallation();
	}

	@Override
	public void onPowerUp() throws PowerHandlerException {
		// Nothing to be done
	}

	@Override
	public PowerServicePriority getPriority() {
		// Fixes where this handler runs among the power handlers; changing it moves when
		// installation data is closed relative to the others.
		return PowerServicePriority.MEDIUM;
	}

	/**
	 * Field installationDAO of type
	 * {@link com.welvera.knxng.services.installation.InstallationDAO}
	 * InstallationDAO Bind method
	 *
	 * @param installationDAO
	 *            of type InstallationDAO
	 */
	protected void bindInstallationDAO(InstallationDAO installationDAO) {
		this.installationDAO = installationDAO;
	}

	/**
	 * Field installationDAO of type
	 * {@link com.welvera.knxng.services.installation.InstallationDAO}
	 * InstallationDAO Unbind method
	 *
	 * @param installationDAO
	 *            of type InstallationDAO
	 */
	protected void unbindInstallationDAO(InstallationDAO installationDAO) {
		// Clear only if the unbound service is the one held, so an unbind arriving after a
		// replacement bind keeps the new service.
		if (this.installationDAO == installationDAO) {
			this.installationDAO = null;
		}
	}

	/**
	 * Field installationManagerAdmin of type
	 * {@link com.welvera.knxng.services.installation.InstallationManagerAdmin}
	 * InstallationManagerAdmin Bind method
	 *
	 * @param installationManagerAdmin
	 *            of type InstallationManagerAdmin
	 */
	protected void bindInstallationManagerAdmin(
			InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	/**
	 * Field installationManagerAdmin of type
	 * {@link com.welvera.knxng.services.installation.InstallationManagerAdmin}
	 * InstallationManagerAdmin Unbind method
	 *
	 * @param installationManagerAdmin
	 *            of type InstallationManagerAdmin
	 */
	protected void unbindInstallationManagerAdmin(
			InstallationManagerAdmin installationManagerAdmin) {
		if (this.installationManagerAdmin == installationManagerAdmin) {
			this.installationManagerAdmin = null;
		}
	}

}
