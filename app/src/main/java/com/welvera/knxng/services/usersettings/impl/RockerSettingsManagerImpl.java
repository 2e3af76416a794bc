/*
 * Caches the rocker activation flag, loading it once from the persistence service when the
 * component activates and saving it back on each change. Reads come from the cached
 * RockerSettings. A change updates the cache, persists it, restores the old flag if saving fails,
 * and posts a settings-changed event only after a successful save.
 */
package com.welvera.knxng.services.usersettings.impl;

import com.welvera.knxng.services.usersettings.RockerSettingsManager;
import com.welvera.knxng.services.usersettings.entity.RockerSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class RockerSettingsManagerImpl implements RockerSettingsManager {

	@Reference
	private PersistenceService knxngPersistenceService;

	@Reference
	private EventAdmin eventAdmin;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Shared cache that is assigned only in activate, so the other methods need activation to have
	 * run first.
	 */
	private RockerSettings rockerSettingsConfig;

	private static final String SETTINGS_CHANGED_TOPIC = "com/hager/txa100/rocker/SETTINGSCHANGED";

	@Activate
	public void activate() {
		this.rockerSettingsConfig = getRockerSettingsFromPersistence();
	}

	/**
	 * Starts from default settings and fills them from the stored map only if the lookup returns
	 * one under the RockerSettings key. A null result, a missing key or a PersistenceException
	 * leaves the defaults, and the exception is logged only at debug level.
	 */
	private RockerSettings getRockerSettingsFromPersistence() {
		RockerSettings cfg = new RockerSettings();
		try {
			Map<String, Map<String, Object>> properties = this.knxngPersistenceService
					.getEntity("PlatformConfiguration", "RockerSettings");
			if (null != properties
					&& properties.containsKey("RockerSettings")) {
				cfg.fromMap(properties.get("RockerSettings"));
			}
		} catch (PersistenceException e) {
			this.logger
					.debug("RockerSettingsManagerImpl: impossible to get configuration for rocker settings.",
							e);
		}
		return cfg;
	}

	@Override
	public boolean isRockerActivated() {
		// Served from the cache, not from a fresh persistence read.
		return this.rockerSettingsConfig.isActivated();
	}

	@Override
	public void setRockerActivation(boolean isActivated)
			throws UserSettingsException {
		// Kept so the cache can be rolled back if the save fails, which keeps memory and storage
		// in step.
		boolean previousActivation = this.rockerSettingsConfig.isActivated();
		this.rockerSettingsConfig.setActivateRocker(isActivated);
		try {
			this.knxngPersistenceService
					.addOrUpdateEntity(this.rockerSettingsConfig);
		} catch (PersistenceException e) {
			this.logger
					.error("RockerSettingsManager: An error occured while trying to update rocker settings configuration.",
							e);
			// Rolls back before reporting a BAD_REQUEST, and no event is posted on this path.
			this.rockerSettingsConfig.setActivateRocker(previousActivation);
			throw new UserSettingsException(
					"RockerSettingsManager: An error occured while trying to update rocker settings configuration.",
					e, UserSettingsExceptionCode.BAD_REQUEST);
		}
		// Once the rocker settings are persisted, the new rocker settings
		// configuration is posted as an OSGI event
		eventAdmin.postEvent(new Event(SETTINGS_CHANGED_TOPIC, this.rockerSettingsConfig.toMap()));
	}

	protected void bindKnxngPersistenceService(
			PersistenceService knxngPersistenceService) {
		this.knxngPersistenceService = knxngPersistenceService;
	}

	protected void unbindKnxngPersistenceService(
			PersistenceService knxngPersistenceService) {
		// Clears the field only when the unbound instance is the one held, so unbinding a replaced
		// service keeps its successor.
		if (this.knxngPersistenceService == knxngPersistenceService) {
			this.knxngPersistenceService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
	

}
