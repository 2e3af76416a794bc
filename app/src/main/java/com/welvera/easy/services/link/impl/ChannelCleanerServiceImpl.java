/*
 * Strips group links, group addresses and export flags from channels that are about to be removed
 * or whose function is changing. Link removal goes through the LinkManager inside a session opened
 * on the LinkSessionManager. The session is flushed in a finally block, so queued requests are
 * written even when removal fails. Full removal flushes everything and then deletes the channels
 * through the ChannelDAO. Preparation flushes all requests except those of the channels being
 * cleaned, and leaves the channels in place.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.address.impl.LinkRequestManagerWithChannelPersistence;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.link.ChannelCleanerService;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.link.SupervisionLinkService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ChannelCleanerService.class)
public class ChannelCleanerServiceImpl implements ChannelCleanerService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private LinkManager linkManager;

	@Reference
	private SupervisionLinkService supervisionLinkService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private LinkRequestManagerWithChannelPersistence linkRequestManagerWithChannelPersistence;
	
	@Reference
	private LinkSessionManager linkRequestManagerFactory;
	
	/**
	 * Opens a session labelled with this caller's name and removes links of all given channels at
	 * once. The flush runs whether or not removeLinksOfChannels throws, and a GroupLinkException
	 * still reaches the caller.
	 */
	@Override
	public void removeLinks(Collection<Long> channelIds) throws GroupLinkException {
		logger.debug("Clean all references to the channel " + channelIds + " in all groupLinks");
		try {
			this.linkRequestManagerFactory.open("ChannelCleanerService#removeLinks");
			this.linkManager.removeLinksOfChannels(channelIds);
		} finally {
			this.linkRequestManagerFactory.flush();
		}
	}

	/**
	 * Cleaning comes before removeChannels so links and exported datapoints are dropped while the
	 * channels still exist; a ChannelException from cleaning prevents the removal.
	 */
	@Override
	public void cleanAndRemove(List<Channel> channelsToRemove) throws ChannelException {
		cleanChannelsAddressesAndTranslations(channelsToRemove, true);
		this.channelDAO.removeChannels(channelsToRemove, true);
	}

	/**
	 * This method remove groupLinks, datapoints exported and translation address from a channel. It also remove the
	 * datapoints exported.
	 * 
	 */
	private void cleanChannelsAddressesAndTranslations(List<Channel> channels, boolean modifyChannels) throws ChannelException {
		// Channels are handled one at a time, each in its own session. A GroupLinkException is
		// rethrown as a ChannelException after the flush, so channels later in the list are left
		// untouched.
		for (Channel channel : channels) {
			List<Long> channelIds = Arrays.asList(channel.getId());

			try {
				this.linkRequestManagerFactory.open("cleanChannelsAddressesAndTranslations");
				this.linkManager.removeLinksOfChannels(channelIds);
			} catch (GroupLinkException e) {
				throw new ChannelException("Error while removing Links from Channels", e, ChannelExceptionCode.GROUP_ADDRESS_ERROR);
			} finally {
				// With modifyChannels false, flushExcept writes only the requests of other
				// channels, and the same flag is passed on to removeExportableFlag.
				if (modifyChannels) {
					this.linkRequestManagerFactory.flush();
				} else {
					this.linkRequestManagerFactory.flushExcept(channelIds);
				}
			}
			this.supervisionLinkService.removeExportableFlag(channel, modifyChannels);

		}
	}
	
	/**
	 * Runs the same cleaning without flushing requests of the channels themselves and without
	 * deleting them.
	 */
	@Override
	public void prepareRemoval(List<Channel> channelsToRemove) throws ChannelException {
		cleanChannelsAddressesAndTranslations(channelsToRemove, false);
	}

	/**
	 * Removes the channel's links without opening or flushing a session. It then reloads the
	 * channel and removes every group address of every datapoint in its functional blocks. The
	 * first AddressingException aborts the remaining addresses as a ChannelException.
	 */
	@Override
	public void cleanGroupAddresses(Long channelId) throws ChannelException {
		try {
			this.linkManager.removeLinksOfChannels(Arrays.asList(channelId));
		} catch (GroupLinkException e) {
			throw new ChannelException("Error when removing grouplinks before function changed", e, ChannelExceptionCode.UPDATE_FUNCTION_ERROR);
		}
		Channel channel = this.channelDAO.getChannel(channelId);

		for (FunctionalBlock functionalBlock : channel.getFunctionalBlocks()) {
			for (DataPoint datapoint : functionalBlock.getDataPoints()) {
				for (GroupAddress groupAddress : datapoint.getAddressSet()) {
					try {
						this.linkRequestManagerWithChannelPersistence.removeAddressFromDatapoint(groupAddress, channel, datapoint);
					} catch (AddressingException e) {
						throw new ChannelException(e, ChannelExceptionCode.GROUP_ADDRESS_ERROR);
					}
				}
			}
		}
	}

	/* ---------------------- DSR Injections ---------------------------- */
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	/**
	 * As with each unbind here, the field is cleared only if the departing service is the one
	 * bound.
	 */
	protected void unbindLinkManager(LinkManager manager) {
		if (this.linkManager == manager) {
			this.linkManager = null;
		}
	}

	protected void bindSupervisionLinkService(SupervisionLinkService supervisionLinkService) {
		this.supervisionLinkService = supervisionLinkService;
	}

	protected void unbindSupervisionLinkService(SupervisionLinkService service) {
		if (this.supervisionLinkService == service) {
			this.supervisionLinkService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindLinkRequestManagerWithChannelPersistence(LinkRequestManagerWithChannelPersistence linkRequestManagerWithChannelPersistence) {
		this.linkRequestManagerWithChannelPersistence = linkRequestManagerWithChannelPersistence;
	}

	protected void unbindLinkRequestManagerWithChannelPersistence(LinkRequestManagerWithChannelPersistence persistence) {
		if (this.linkRequestManagerWithChannelPersistence == persistence) {
			this.linkRequestManagerWithChannelPersistence = null;
		}
	}
	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}
	}
}
