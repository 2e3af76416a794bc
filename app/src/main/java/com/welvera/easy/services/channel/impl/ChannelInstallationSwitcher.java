/*
 * Keeps the channel DAO in step with installation open and close events. Before an installation
 * opens, and after an open or a close fails, the channel cache and persistence are emptied. After
 * a successful open, channels are reloaded from persistence and the channel configuration caches
 * ids for the consumer manager's current request processing mode. Every handler calls the
 * superclass handler first. The three references are injected by the OSGi component runtime
 * through the bind and unbind methods.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.channel.ChannelConfiguration;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/*******************************************************************************
 * 
 * Clear cache/persistence when Easy installation is open/close
 ******************************************************************************/

@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class ChannelInstallationSwitcher extends AbstractInstallationSwitcherListener implements
									InstallationSwitcherListener {

	@Reference
	private ChannelDAO	channelDao;

	@Reference
	ChannelConfiguration channelConfiguration;
	
	@Reference
	ConsumerManager consumerManager;


	/*
	 * Cache load
	 */
	@Override
	public void onAfterOpening(Long id) {
		super.onAfterOpening(id);
		channelDao.loadFromPersistence();
		// Runs after the reload; the processing mode is taken from the consumer manager at the
		// moment of opening.
		channelConfiguration.cacheIds(consumerManager.getRequestProcessingMode());

	}

	/*
	 * Cache clean
	 */
	@Override
	public void onBeforeOpening(Long id) {
		super.onBeforeOpening(id);
		// Clearing before the open keeps channel data of the previous installation from being
		// carried into the new one.
		channelDao.removeFromCacheAndPersistence();
	}

	/*
	 * Cache clean
	 */
	@Override
	public void onOpenFailed(Long id) {
		super.onOpenFailed(id);
		// After a failed open there is no channel data until a later successful open reloads it.
		channelDao.removeFromCacheAndPersistence();
	}

	/*
	 * Cache clean
	 */
	@Override
	public void onCloseFailed(Long id) {
		super.onCloseFailed(id);
		channelDao.removeFromCacheAndPersistence();
	}

	/* Channel DAO binding */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		// Only the service currently held is cleared, so a late unbind of a replaced DAO leaves
		// its successor in place.
		if (this.channelDao == channelDao)
			this.channelDao = null;
	}
	
	/**
	 * Configuration binding 
	 */
	protected void bindChannelConfiguration(ChannelConfiguration configuration) {
		this.channelConfiguration = configuration;
	}

	protected void unbindChannelConfiguration(ChannelConfiguration configuration) {
		if (this.channelConfiguration == configuration) {
			this.channelConfiguration = null;
		}
	}
	
	/**
	 * Consumer manager binding 
	 */
	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}

}
