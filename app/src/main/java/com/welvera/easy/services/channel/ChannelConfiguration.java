/*
 * Extends the Channel configuration tree with listing channels, updating a node at a path or a
 * single property, and caching ids for a request processing mode. Both update calls can fail with
 * ConfigurationException.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.List;
import java.util.Map;

public interface ChannelConfiguration extends Configuration<Channel> {

    List<Channel> getAll();


    public void updateNode(String id, String[] path, String productId, Map<String, Object> data) throws ConfigurationException;

    void cacheIds(RequestProcessingMode LIVE);

    void updateProperty(String id, Long channelId, String propertyName, Object value) throws ConfigurationException;
}
