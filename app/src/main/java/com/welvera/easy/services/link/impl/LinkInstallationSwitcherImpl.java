/*
 * Resets group link state on installation lifecycle events. Before an installation opens, and when
 * opening or closing fails, it deletes all stored group links, clears the group address repository
 * and stops the link manager. Before opening it also caches ids using the consumer manager's
 * request processing mode. After opening it reloads links from persistence and stops the manager
 * again, and before closing it blocks until the link session manager is finished.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.link.LinkConfiguration;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class LinkInstallationSwitcherImpl extends AbstractInstallationSwitcherListener implements
        InstallationSwitcherListener {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
    @Reference
    private GroupAddressRepository groupAddressRepository;
    @Reference
    private LinkManager linkManager;
    @Reference
    private GroupLinkDAO linkDao;
    @Reference
    private ConsumerManager consumerManager;
    @Reference
    private LinkConfiguration linkConfiguration;
    @Reference
    private LinkSessionManager linkSessionManager;
    
    /**
     * Each handler notifies the base class first. Here persisted links are loaded back through the
     * DAO and the manager is then stopped; nothing in this class restarts it.
     */
    @Override
    public void onAfterOpening(Long installationId) {
	super.onAfterOpening(installationId);
	linkDao.loadFromPersistence();
	linkManager.stop();
    }

    @Override
    public void onBeforeOpening(Long installationId) {
	// Links and addresses are cleared and the manager stopped before the new installation opens.
	// The id caching uses the processing mode in effect at this call.
	super.onBeforeOpening(installationId);
	clearLinks();
	linkManager.stop();
	linkConfiguration.cacheIds(consumerManager.getRequestProcessingMode());
    }
    
    /**
     * A failed open leaves the same cleared, stopped state as the start of an opening.
     */
    @Override
    public void onOpenFailed(Long installationId)
    {
    	super.onOpenFailed(installationId);
    	clearLinks();
    	linkManager.stop();
    }
    
    /**
     * A failed close is handled the same way as a failed open.
     */
    @Override
    public void onCloseFailed(Long installationId)
    {
    	super.onCloseFailed(installationId);
    	clearLinks();
    	linkManager.stop();
    }
    
    /**
     * A DAO failure during deletion is only logged, and the group address repository is cleared
     * anyway, so DAOException never reaches the lifecycle caller.
     */
    private void clearLinks()
    {
    	try {
			linkDao.deleteAll();
		} catch (DAOException e) {
			logger.error("error while clearing group links", e);
		}
		groupAddressRepository.clear();
    }
    
    /**
     * Closing waits on the link session manager; the wait blocks the thread that delivers the
     * event.
     */
    @Override
	public void onBeforeClosing(Long installationId) 
    {
		super.onBeforeClosing(installationId);
		linkSessionManager.waitUntilFinished();
	}
    
    /**
     * Bind callbacks set the references. Each unbind clears its field only when the departing
     * instance is the one held, so a replacement bound first is kept.
     */
    protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository)
    {
        this.groupAddressRepository = groupAddressRepository;
    }
    
    protected void unbindGroupAddressRepository(GroupAddressRepository repository)
    {
        if (groupAddressRepository == repository)
        {
            groupAddressRepository = null;
        }
    }
    
    protected void bindLinkManager(LinkManager linkManager)
    {
        this.linkManager = linkManager;
    }
    
    protected void unbindLinkManager(LinkManager manager)
    {
        if (linkManager == manager)
        {
            linkManager = null;
        }
    }
    protected void bindLinkDao(GroupLinkDAO linkDao)
    {
        this.linkDao = linkDao;
    }
    
    protected void unbindLinkDao(GroupLinkDAO dao)
    {
        if (linkDao == dao)
        {
            linkDao = null;
        }
    }
    
    protected void bindConsumerManager(ConsumerManager consumerManager)
    {
        this.consumerManager = consumerManager;
    }
    
    protected void unbindConsumerManager(ConsumerManager manager)
    {
        if (consumerManager == manager)
        {
            consumerManager = null;
        }
    }
    protected void bindLinkConfiguration(LinkConfiguration linkConfiguration)
    {
        this.linkConfiguration = linkConfiguration;
    }
    
    protected void unbindLinkConfiguration(LinkConfiguration configuration)
    {
        if (linkConfiguration == configuration)
        {
            linkConfiguration = null;
        }
    }

    protected void bindLinkSessionManager(LinkSessionManager linkSessionManager)
    {
        this.linkSessionManager = linkSessionManager;
    }

    protected void unbindLinkSessionManager(LinkSessionManager manager)
    {
        if (linkSessionManager == manager)
        {
        	linkSessionManager = null;
        }
    }
    
}
