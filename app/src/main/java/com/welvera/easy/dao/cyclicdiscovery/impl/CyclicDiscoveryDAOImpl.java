/*
 * Loads and saves the single cyclic discovery configuration entity through the persistence
 * service, keeping a copy loaded at activation. The two setters change that cached copy first and
 * then write the whole object back through update.
 */
package com.welvera.easy.dao.cyclicdiscovery.impl;

import com.welvera.easy.dao.cyclicdiscovery.CyclicDiscoveryDAO;
import com.welvera.easy.services.product.CyclicDiscoveryConfiguration;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = CyclicDiscoveryDAO.class)
public class CyclicDiscoveryDAOImpl implements CyclicDiscoveryDAO {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private PersistenceService knxngPersistenceService;

    private CyclicDiscoveryConfiguration cyclicConfig;

    /**
     * Returns the cached instance itself, so later calls to the setters below change what earlier
     * callers hold.
     */
    public CyclicDiscoveryConfiguration getCyclicConfig() {
        return this.cyclicConfig;
    }

    @Activate
    protected void activate() {
        this.cyclicConfig = find();
    }

    @Override
    public CyclicDiscoveryConfiguration find() {
        CyclicDiscoveryConfiguration cfg = new CyclicDiscoveryConfiguration();
        try {
            Map<String, Map<String, Object>> properties = knxngPersistenceService.getEntity("PlatformConfiguration",
                    "CyclicDiscovery");
            // getEntity answers with a map keyed by entity id, so the configuration properties sit
            // under the CyclicDiscovery key.
            if (properties != null && properties.containsKey("CyclicDiscovery"))
                cfg.fromMap(properties.get("CyclicDiscovery"));
        } catch (PersistenceException e) {
            logger.debug("CyclicDiscoveryDAO: impossible to get configuration for cyclic discovery.", e);
        }
        return cfg;
    }

    @Override
    public void update(CyclicDiscoveryConfiguration cyclicConfig) throws PersistenceException {
        try {
            knxngPersistenceService.addOrUpdateEntity(cyclicConfig);
        } catch (PersistenceException e) {
            String message = "CyclicDiscoveryDAO: An error occured while trying to update cyclic discovery configuration.";
            logger.error(message, e);
            // The error is logged here and rethrown wrapped, so callers see this message with the
            // store's exception as the cause.
            throw new PersistenceException(message, e);
        }
    }

    @Override
    public void updateDiscoveryPeriod(Long cyclicDiscoveryPeriod) throws PersistenceException {
        // The cached copy keeps the new period even if update then throws, so it can differ from
        // what is stored; enableCyclicDiscovery behaves the same way.
        this.cyclicConfig.setCyclicDiscoveryPeriod(cyclicDiscoveryPeriod);
        update(this.cyclicConfig);
    }

    @Override
    public void enableCyclicDiscovery(boolean cyclicDiscoveryEnabled) throws PersistenceException {
        this.cyclicConfig.setEnableCyclicDiscovery(cyclicDiscoveryEnabled);
        update(this.cyclicConfig);
    }

    protected void bindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
        this.knxngPersistenceService = knxngPersistenceService;
    }

    protected void unbindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
        if (this.knxngPersistenceService == knxngPersistenceService) {
            this.knxngPersistenceService = null;
        }
    }

}
