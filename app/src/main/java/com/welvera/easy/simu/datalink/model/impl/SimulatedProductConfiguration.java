/*
 * Reads every simulated product stored under the "SimulatedProducts" entity through the inherited
 * persistence service, rebuilding each one from its property map. Entries that fail to convert are
 * logged and skipped, so the list can be shorter than what is stored. Events reaching this
 * configuration are ignored.
 */
package com.welvera.easy.simu.datalink.model.impl;

import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.osgi.fw.persistence.service.AbstractConfiguration;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.configtree.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SimulatedProductConfiguration.class)
public class SimulatedProductConfiguration extends AbstractConfiguration<SimulatedProduct> implements Configuration<SimulatedProduct> {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public List<SimulatedProduct> getAll() {
		List<SimulatedProduct> result = new ArrayList<>();
		Map<String, Map<String, Object>> allProperties = configTreePersistenceService.getAllEntities("SimulatedProducts");
		// The map keys are not used; only each entry's property map feeds fromMap.
		for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
			SimulatedProduct product = new SimulatedProduct();
			try {
				product.fromMap(entry.getValue());
				result.add(product);
			} catch (PersistenceException e) {
				logger.error("error while loading simulated product from persistence", e);
			}
		}
		return result;
	}

	@Override
	protected void doHandleEvent(Event event) {
		// nothing to do
	}

}
