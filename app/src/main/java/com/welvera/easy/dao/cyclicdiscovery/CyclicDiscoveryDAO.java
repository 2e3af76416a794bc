package com.welvera.easy.dao.cyclicdiscovery;

import com.welvera.easy.services.product.CyclicDiscoveryConfiguration;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

/**
 * Reads and writes the cyclic discovery configuration (enabled flag and period).
 */
public interface CyclicDiscoveryDAO {

	/**
	 * @return the stored configuration, or the defaults when none is stored
	 */
	CyclicDiscoveryConfiguration find();

	void update(CyclicDiscoveryConfiguration cyclicConfig) throws PersistenceException;

	/**
	 * @param cyclicDiscoveryPeriod
	 *            the period in milliseconds
	 */
	void updateDiscoveryPeriod(Long cyclicDiscoveryPeriod) throws PersistenceException;

	void enableCyclicDiscovery(boolean cyclicDiscoveryEnabled) throws PersistenceException;
}
