/*
 * Exposes one relearning object on top of RelearningConfiguration, using the first configured
 * entity. get() caches it after the first lookup, and a successful delete() clears that cache.
 * update() and delete() wrap configuration failures in DAOException with not-added or not-removed
 * codes. OSGi injects the configuration through the bind and unbind methods.
 */
package com.welvera.easy.dao.relearning.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.relearning.RelearningConfiguration;
import com.welvera.easy.dao.relearning.RelearningDAO;
import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(RelearningDAO.class)
public class RelearningDAOImpl implements RelearningDAO {

	@Reference
	private RelearningConfiguration relearningConfiguration;

	/**
	 * update() never refreshes this cache, so get() keeps returning the instance it cached
	 * earlier.
	 */
	private MappableRelearning mappableRelearning;

	@Override
	public MappableRelearning get() {
		// A null result is not cached, so while nothing is stored each call queries the
		// configuration again.
		if (mappableRelearning == null) {
			mappableRelearning = getRelearningInConfiguration();
		}
		return mappableRelearning;
	}

	private MappableRelearning getRelearningInConfiguration() {
		List<MappableRelearning> allEntities = relearningConfiguration.getAll();
		if (!CollectionUtils.isNullOrEmpty(allEntities)) {
			return allEntities.get(0);
		}
		return null;
	}

	@Override
	public void update(MappableRelearning obj) throws DAOException {
		try {
			relearningConfiguration.update(obj);
		} catch (ConfigurationException e) {
			throw new DAOException(e,
					ConfigurationExceptionCode.ENTITY_NOT_ADDED);

		}
	}

	@Override
	public void delete() throws DAOException {
		try {
			relearningConfiguration.removeConfigurable("Relearning");
		} catch (ConfigurationException e) {
			throw new DAOException(e,
					ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
		// This runs only after removal succeeds; a failure leaves the cache unchanged.
		mappableRelearning = null;
	}

	protected void bindRelearningConfiguration(
			RelearningConfiguration relearningConfiguration) {
		this.relearningConfiguration = relearningConfiguration;
	}

	protected void unbindRelearningConfiguration(
			RelearningConfiguration configuration) {
		// The field is cleared only when the unbound service is the one currently held, so
		// unbinding a replaced service keeps the newer binding.
		if (this.relearningConfiguration == configuration) {
			this.relearningConfiguration = null;
		}
	}

}
