/*
 * Releases group addresses that nothing uses anymore. An address counts as unused when the channel
 * DAO returns no channel for it. It also must appear neither as a key nor as a value in the KNX
 * coupler's translation map. The qualifying addresses are gathered into a set and handed to the
 * group address repository in a single call. Null or empty input does nothing.
 */
package com.welvera.easy.services.link.utils;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(GroupAddressUtils.class)
public class GroupAddressUtilsImpl implements GroupAddressUtils {

    @Reference
    protected ChannelDAO channelDAO;
    @Reference
    protected KnxCouplerService knxCouplerService;
    @Reference
    private GroupAddressRepository groupAddressRepository;

    /**
     * @see com.welvera.easy.services.link.utils.GroupAddressUtils#releaseUnusedGroupAddresses(java.util.Collection)
     */
    @Override
    public void releaseUnusedGroupAddresses(Collection<GroupAddress> groupAddresses) {
        // Null or empty input returns without querying any service.
        if (!CollectionUtils.isNullOrEmpty(groupAddresses)) {
            // A set collapses duplicate addresses in the input, so each one is released at most
            // once.
            Set<GroupAddress> unusedGroupAddresses = new HashSet<GroupAddress>();
            for (GroupAddress groupAddress : groupAddresses) {
                // All three checks must pass. For example, an address that no channel uses but
                // that is the value of a translation entry is kept. The translation map is fetched
                // once for the key check and again for the value check.
                if (CollectionUtils.isNullOrEmpty(channelDAO.getChannelsByAddress(groupAddress))
                        && !knxCouplerService.getTranslations().keySet().contains(groupAddress)
                        && !knxCouplerService.getTranslations().values().contains(groupAddress)) {
                    unusedGroupAddresses.add(groupAddress);
                }
            }
            // The repository is called only when at least one address qualified.
            if (!CollectionUtils.isNullOrEmpty(unusedGroupAddresses)) {
                groupAddressRepository.releaseGroupAddresses(unusedGroupAddresses.toArray(new GroupAddress[0]));
            }
        }
    }

    /**
     * DM. Service dependency (declarative and annotated).
     * 
     * @param channelDAO service instance
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        // Only the held instance is cleared, so an unbind arriving after a rebind keeps the newer
        // DAO.
        if (channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    /**
     * DM. Service dependency (declarative and annotated).
     * 
     * @param knxCouplerService service instance
     */
    protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
        this.knxCouplerService = knxCouplerService;
    }

    protected void unbindKnxCouplerService(KnxCouplerService service) {
        // Same identity check as for the DAO, applied to the coupler service.
        if (knxCouplerService == service) {
            this.knxCouplerService = null;
        }
    }

    /**
     * DM. Service dependency (declarative and annotated).
     * 
     * @param groupAddressRepository service instance
     */
    protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
        // Same identity check, applied to the repository.
        if (this.groupAddressRepository == repository) {
            this.groupAddressRepository = null;
        }
    }

}
