/*
 * Reacts to location-tree changes by finding every channel whose Location matches one of the given
 * location ids and pushing a Location property back through the channel services. update
 * re-applies each matched channel's current location through the KNX channel service. remove moves
 * each matched channel to the root location through the channel manager. Both paths share the same
 * DAO lookup, and the runtime injects all three collaborators through the bind and unbind pairs.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.services.topology.TopologyUpdateService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Class to update channels labels and location when they are moved in the location tree.
 */
@Component(immediate = true)
@Service
public class ChannelsTopologyServiceImpl implements TopologyUpdateService {

    /** Channel persistence **/
    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ChannelKnxService channelKnxService;

    /** Channels manager **/
    @Reference
    ChannelManager channelManager;

    /**
     * Builds a one-entry filter mapping "Location" to the whole id list, so the DAO receives the
     * list itself rather than one id at a time; an empty list is passed on as is.
     */
    private List<Channel> filterChannels(List<String> listId) {

        Map<String, Object> channelFilter = new HashMap<String, Object>();
        channelFilter.put("Location", listId);
        return channelDAO.getChannels(channelFilter);
    }

    @Override
    public void update(List<String> listId) throws TopologyException {
        List<Channel> channels = filterChannels(listId);

        // One map is reused across the loop, and each pass overwrites the Location entry with that
        // channel's own location before the call, so no value from the previous channel is sent.
        Map<String, Object> channelProperties = new HashMap<String, Object>();
        for (Channel c : channels) {
            channelProperties.put("Location", c.getLocation());
            channelKnxService.updateChannelLabels(c, channelProperties, true);
        }

    }

    @Override
    public void remove(List<String> listId) throws TopologyException {
        List<Channel> channels = filterChannels(listId);

        Map<String, Object> channelProperties = new HashMap<String, Object>();
        for (Channel c : channels) {
            // Every matched channel is reassigned to the root of the tree, whatever location it
            // had before.
            channelProperties.put("Location", TopologyConstants.ROOT_ID.toString());
            try {
                channelManager.updateChannelLabel(c.getId(), channelProperties);
            } catch (ChannelException e) {
                // The first failing channel stops the loop, and channels handled before it keep
                // their new root location; the ChannelException is wrapped as a persistence error
                // so callers only deal with TopologyException.
                throw new TopologyException("Impossible to update a channel", e, TopologyExceptionCode.PERSISTENCE_ERROR);
            }
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * Clears the reference only when the departing instance is the one held, so a replacement
     * bound before this call is not wiped out; the other unbind methods follow the same rule.
     */
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(ChannelKnxService s) {
        if (this.channelKnxService == s) {
            this.channelKnxService = null;
        }
    }

    protected void bindChannelManager(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    protected void unbindChannelManager(ChannelManager cm) {
        if (this.channelManager == cm) {
            this.channelManager = null;
        }
    }

}
