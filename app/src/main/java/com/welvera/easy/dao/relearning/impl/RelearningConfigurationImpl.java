/*
 * Loads every stored "Relearning" entity from the inherited config-tree persistence service and
 * rebuilds each property map as a MappableRelearningImpl. The result is exposed as the
 * RelearningConfiguration OSGi service. An entry whose values fail to convert is logged at info
 * level and left out, so the returned list can be shorter than the stored set.
 */
package com.welvera.easy.dao.relearning.impl;

import com.welvera.easy.dao.relearning.RelearningConfiguration;
import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.easy.relearning.MappableRelearningImpl;
import com.welvera.osgi.fw.persistence.service.AbstractConfiguration;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(RelearningConfiguration.class)
public class RelearningConfigurationImpl extends AbstractConfiguration<MappableRelearning> implements
		RelearningConfiguration {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public List<MappableRelearning> getAll() {
		List<MappableRelearning> result = new ArrayList<MappableRelearning>();
		Map<String, Map<String, Object>> allProperties = configTreePersistenceService
				.getAllEntities("Relearning");
		// Map keys are ignored: only each entity's property map is converted, and list order
		// follows the map's iteration order.
		for (Map.Entry<String, Map<String, Object>> property : allProperties
				.entrySet()) {
			MappableRelearning relearning = new MappableRelearningImpl();
			try {
				relearning.fromMap(property.getValue());
				result.add(relearning);
			} catch (NumberFormatException | PersistenceException e) {
				logger.info(
						"Impossible to create relearning from values stored in persistence",
						e);
			}
		}

		return result;
	}

	@Override
	protected void doHandleEvent(Event event) {

	}

}
