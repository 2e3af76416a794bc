/*
 * Turns the entries of the "Channels" configuration node into Channel objects through the bound
 * ChannelsFactory. Each persisted entry is keyed by a string id; getChannelFromPersistence parses
 * that key as a long, stores it in the entry's property map under "channel.id", and hands the map
 * to the factory. getAllEntities gathers every channel built from all entries, while cacheEntity
 * puts only the first channel of one entry into the inherited caching manager. Entries whose key
 * is not a long produce no channel and are logged.
 */
package com.welvera.easy.dao.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.factory.ChannelsFactory;
import com.welvera.easy.services.channel.ChannelConfiguration;
import com.welvera.knxng.services.caching.AbstractConfigurationWithCaching;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service de configuration des channels.
 * Il intègre le pattern de cache via une classe abstraite
 *
 */
@Component
@Service(ChannelConfiguration.class)
public class ChannelConfigurationImpl extends AbstractConfigurationWithCaching<Channel> implements ChannelConfiguration {

	Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
	private ChannelsFactory channelsFactory;

	@Override
	protected void cacheEntity(Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException {
		List<Channel> lPersChannelFromPersistence = getChannelFromPersistence(entityMapEntry);
		// An empty result, such as one from a non-numeric key, caches nothing; if the factory
		// builds several channels from one entry, only the first is cached.
		if (!CollectionUtils.isNullOrEmpty(lPersChannelFromPersistence)) {
			cachingManager.add(lPersChannelFromPersistence.iterator().next());
		}
	}

	/** {@inheritDoc} **/
	@Override
	public List<Channel> getAllEntities() {
		List<Channel> channelList = new ArrayList<Channel>();
		Map<String, Map<String, Object>> entitiesMap = configTreePersistenceService.getAllEntities(this.getConfigurable());
		for (Map.Entry<String, Map<String, Object>> channelMapEntry : entitiesMap.entrySet()) {
			channelList.addAll(getChannelFromPersistence(channelMapEntry));
		}
		return channelList;
	}

	/**
	 * Process a Configurable returned by ConfigurationPersistence and creates the channels from it
	 *
	 *
	 * @param channelMapEntry la configuration d'un Channel
	 * @return la liste des channels créés, vide si l'id n'est pas un long
	 */
	private List<Channel> getChannelFromPersistence(final Map.Entry<String, Map<String, Object>> channelMapEntry) {
		if (channelMapEntry != null) {
			// get the channel Id
			try {
				Long channelId = Long.parseLong(channelMapEntry.getKey());
				// The parsed id is written into the persisted entry's own value map before the
				// factory reads it, so that map is changed in place; for example, key "42" puts
				// 42L under "channel.id".
				channelMapEntry.getValue().put("channel.id", channelId);
				return channelsFactory.createChannelsFromPersistence(channelMapEntry.getValue());
			} catch (NumberFormatException ex) {
				logger.error("Could not instantiate the channel because its id is not a long: {}", channelMapEntry.getKey());
			}
		}
		// Both a null entry and a non-numeric key end here with an empty list, so callers add
		// nothing instead of failing.
		return new ArrayList<Channel>();
	}

	/** {@inheritDoc} **/
	@Override
	protected String getConfigurable() {
		// Names the configuration node that getAllEntities reads; ChannelDAOImpl addresses the
		// same "Channels" node directly when it updates or removes nodes.
		return "Channels";
	}

	protected void bindChannelsFactory(ChannelsFactory channelsFactory) {
		this.channelsFactory = channelsFactory;
	}

	protected void unbindChannelsFactory(ChannelsFactory factory) {
		// The reference is cleared only when the factory being unbound is the one held, so a late
		// unbind of a replaced factory leaves the newer one in place.
		if (this.channelsFactory == factory) {
			this.channelsFactory = null;
		}
	}
}
