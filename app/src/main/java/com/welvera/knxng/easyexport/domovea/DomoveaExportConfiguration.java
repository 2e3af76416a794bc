/*
 * Keeps the single domovea export entity in the persistence service and caches the last stored or
 * loaded instance in memory. getConfiguration serves the cache first and otherwise reads
 * persistence only while firstGet is true. After that attempt firstGet stays false, whether or not
 * data was found, until clear succeeds. Persistence failures are logged, not thrown, so callers
 * see null or an unchanged cache.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaExportConfiguration {

    Logger logger = LoggerFactory.getLogger(getClass());
    private PersistenceService persistenceService;
    private ConfigurationEntity configurationEntity;
    private boolean firstGet = true;

    public DomoveaExportConfiguration(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * @param config
     */
    public void storeConfiguration(final ConfigurationEntity config) {
        logger.debug("DomoveaExportConfiguration: store configuration using the persistence service.");
        if (config != null) {
            try {
                // The cache takes the new entity only when this write succeeds.
                persistenceService.addOrUpdateEntity(config); // add or update
                                                              // the configuration
                configurationEntity = config;
            } catch (PersistenceException e) {
                logger.error("DomoveaExportConfiguration: an error occured while trying to save domovea export data.", e);
            }
        }
    }

    /**
     * @return Return the DomoveaExportConfiguration data stored in persistence
     * service.
     */
    public ConfigurationEntity getConfiguration() {
        logger.debug("DomoveaExportConfiguration: get configuration using the persistence service.");
        Map<String, Map<String, Object>> storedConfiguration = null;
        ConfigurationEntity config = null;
        // Example: after a first get that found nothing, later calls return null without touching
        // persistence until storeConfiguration succeeds or clear succeeds.
        if (configurationEntity != null) {
            config = configurationEntity;
        } else if (firstGet) {
            try {
                storedConfiguration = persistenceService.getEntity("DomoveaExportData",
                        "DomoveaExport");
            } catch (PersistenceException e) {
                logger.error("DomoveaExportConfiguration: an error occured while trying to get domovea export data.", e);
            }
            if (storedConfiguration != null && storedConfiguration.containsKey("DomoveaExport")) {
                try {
                    // The map stored under the DomoveaExport node becomes the entity through its
                    // map constructor.
                    config = new ConfigurationEntity(storedConfiguration.get("DomoveaExport"));
                    configurationEntity = config;
                } catch (PersistenceException e) {
                    logger.error("DomoveaExportConfiguration: an error occured while trying to read domovea export data.", e);
                }
            }
            firstGet = false;
        }
        return config;
    }

    /**
     * Delete entity
     */
    public void clear() {
        try {
            persistenceService.deleteEntity("DomoveaExportData",
                    "DomoveaExport");
            // Set only on success; a failed delete still empties the cache in finally but leaves
            // firstGet unchanged, so if a read already happened the next get returns null without
            // rereading.
            firstGet = true;
        } catch (PersistenceException e) {
            logger.error("DomoveaExportConfiguration: an error occured while trying to clear domovea export data.", e);
        } finally {
            configurationEntity = null;
        }
    }

    public void cleanPersistence() {
        try {
            // Removes the whole configurable but leaves the cache and firstGet as they are, so
            // getConfiguration can still return the cached entity.
            persistenceService.deleteConfigurable("DomoveaExportData");
        } catch (PersistenceException e) {
            logger.error("error while deleting configurable {}", "DomoveaExportData", e);
        }
    }

}
