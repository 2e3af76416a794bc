/*
 * Loads the RF coupler's configuration from the configuration tree and serves it through a caching
 * base class. getConfiguration builds a fresh CouplerConfiguration on each call, and both
 * cacheEntity and getAllEntities go through it. So each of them rereads the store and, when
 * translations exist, feeds them to the group address repository again.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.coupler.CouplerConfigurationPersistence;
import com.welvera.knxng.services.caching.AbstractConfigurationWithCaching;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(CouplerConfigurationPersistence.class)
public class CouplerConfigurationPersistenceImpl extends AbstractConfigurationWithCaching<CouplerConfiguration> implements CouplerConfigurationPersistence {

	@Reference
	GroupAddressRepository repository;
	
	public CouplerConfiguration getConfiguration(){
		CouplerConfiguration couplerConfiguration = new CouplerConfiguration();
		Map<String, Map<String, Object>> entitiesMap = this.configTreePersistenceService.getAllEntities(this.getConfigurable());
		// When the tree has no "CouplerConfiguration" entity, the new empty object is returned as
		// is.
		if(entitiesMap.containsKey("CouplerConfiguration")){
			couplerConfiguration.fromMap(entitiesMap.get("CouplerConfiguration"));
		}
		// Only the translation values are passed on; a null or empty map skips the repository
		// call.
		if(!CollectionUtils.isMapNullOrEmpty(couplerConfiguration.getTranslations())){
			repository.initialize(couplerConfiguration.getTranslations().values(), false);
		}
		return couplerConfiguration;
	}
	
	/**
	 * The given entry is not read: whatever entry arrives, the whole configuration is rebuilt and
	 * added to the cache.
	 */
	protected void cacheEntity(Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException{
		this.cachingManager.add(getConfiguration());		
 	}
 	
	public List<CouplerConfiguration> getAllEntities(){
		return Arrays.asList(getConfiguration());
	}
 	
	/**
	 * Same name that CouplerConfigurable passes to its base class and registers as
	 * configurable_type; the entities read in getConfiguration are looked up under it.
	 */
	protected String getConfigurable(){
		return "RfCoupler";
	}
	
    protected void bindRepository(GroupAddressRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(GroupAddressRepository repository) {
        // Clears the field only when the departing service is the bound one, so unbinding an old
        // instance after a new one was bound keeps the new one.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
