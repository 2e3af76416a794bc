/*
 * Manages one link session at a time. Each open builds a fresh
 * LinkRequestManagerWithPersistenceImpl from the injected services, and callers queue link
 * requests on it through getLinkRequestManager. save and flush both call the manager's flush,
 * passing along an optional collection of channel ids. flush and flushExcept also close the
 * session, while save leaves it open for more requests. Closing cleans the manager and drops it,
 * so getLinkRequestManager returns null between sessions. The bind and unbind methods keep the
 * service fields current, but a manager that is already built keeps the references it was given.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.address.LinkRequestManagerWithPersistence;
import com.welvera.easy.services.channel.ChannelAddressPersister;
import com.welvera.easy.services.channel.GroupLinkPersister;
import com.welvera.easy.services.link.LinkRequestsOptimizerService;
import com.welvera.easy.services.link.ProductCapacityService;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.utils.session.impl.AbstractSessionManager;

import java.util.Collection;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;

@Component
@Service(LinkSessionManager.class)
public class LinkSessionManager extends AbstractSessionManager {

	@Reference
	protected KnxCouplerService knxCouplerService;
	@Reference
	protected GroupAddressRepository groupAddressRepository;
	@Reference
	protected RequestManager requestManager;
	@Reference
	protected ChannelAddressPersister channelAddressPersister;
	@Reference
	protected ProductCapacityService productCapacityService;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private GroupLinkPersister groupLinkPersister;
	@Reference
	private LinkRequestsOptimizerService linkRequestsOptimizerService;
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private LinkUtils linkUtils;

	/**
	 * Null until doOpen runs and null again after doClose. When it is null, save and flush do
	 * nothing and getLinkRequestManager hands out null.
	 */
	private LinkRequestManagerWithPersistenceImpl linkRequestManager;

	@Override
	protected String getOperationId(String linkOperation) {
		String operationId = linkOperation + UUID.randomUUID();
		logger.debug("link session for {}: asked", operationId);
		return operationId;
	}

	@Override
	protected void doOpen(String linkOperation) {
		logger.debug("link session for {}: opened", linkOperation);
		// The new manager receives the services bound at this moment. Rebinding a field later only
		// reaches managers built by later opens.
		this.linkRequestManager = new LinkRequestManagerWithPersistenceImpl(knxCouplerService, groupAddressRepository,
				requestManager, channelAddressPersister, productCapacityService, channelDao, groupLinkPersister,
				linkRequestsOptimizerService, eventAdmin, linkUtils);
	}

	/**
	 * Outside an open session this returns null.
	 */
	public LinkRequestManagerWithPersistence getLinkRequestManager() {
		return linkRequestManager;
	}

	public void flush() {
		flushExcept(null);
	}

	/**
	 * saveExcept runs inside try so that close is reached in finally even when flushing throws an
	 * unchecked exception. A GroupLinkException is already logged and swallowed by saveExcept, so
	 * callers never see it and the session closes anyway.
	 */
	public void flushExcept(Collection<Long> channelIds) {
		try {
			saveExcept(channelIds);
		} finally {
			close();
		}
	}

	/**
	 * Unlike flush, the session stays open, so the same manager can take further requests and be
	 * flushed again later.
	 */
	public void save() {
		saveExcept(null);
	}

	private void saveExcept(Collection<Long> channelIds) {
		// The channel-id collection, or null when called from flush or save, goes straight to the
		// manager's flush. A GroupLinkException is logged here and not rethrown.
		try {
			if (linkRequestManager != null) {
				linkRequestManager.flush(channelIds);
			}
		} catch (GroupLinkException e) {
			logger.error("error while flushing instance of link request manager", e);
		}
	}

	@Override
	protected void doClose() {
		logger.debug("link session for {}: closed", this.currentOperationId);
		// clean runs before the field is cleared. The null check lets a close without a prior
		// open, or a second close, pass without error.
		if (linkRequestManager != null) {
			linkRequestManager.clean();
			linkRequestManager = null;
		}
	}

	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	/**
	 * Unbind clears the field only while it still holds the instance being released, so a late
	 * unbind of a replaced service does not wipe out a newer binding. Every bind and unbind pair
	 * below follows the same rule.
	 */
	protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
		if (this.knxCouplerService == knxCouplerService) {
			this.knxCouplerService = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		if (this.groupAddressRepository == groupAddressRepository) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager requestManager) {
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}

	protected void bindChannelAddressPersister(ChannelAddressPersister channelAddressPersister) {
		this.channelAddressPersister = channelAddressPersister;
	}

	protected void unbindChannelAddressPersister(ChannelAddressPersister channelAddressPersister) {
		if (this.channelAddressPersister == channelAddressPersister) {
			this.channelAddressPersister = null;
		}
	}

	protected void bindProductCapacityService(ProductCapacityService productCapacityService) {
		this.productCapacityService = productCapacityService;
	}

	protected void unbindProductCapacityService(ProductCapacityService productCapacityService) {
		if (this.productCapacityService == productCapacityService) {
			this.productCapacityService = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}

	protected void bindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		this.groupLinkPersister = groupLinkPersister;
	}

	protected void unbindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		if (this.groupLinkPersister == groupLinkPersister) {
			this.groupLinkPersister = null;
		}
	}

	protected void bindLinkRequestsOptimizerService(LinkRequestsOptimizerService linkRequestsOptimizerService) {
		this.linkRequestsOptimizerService = linkRequestsOptimizerService;
	}

	protected void unbindLinkRequestsOptimizerService(LinkRequestsOptimizerService linkRequestsOptimizerService) {
		if (this.linkRequestsOptimizerService == linkRequestsOptimizerService) {
			this.linkRequestsOptimizerService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils linkUtils) {
		if (this.linkUtils == linkUtils) {
			this.linkUtils = null;
		}
	}
}
