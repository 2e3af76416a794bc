package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;

import java.util.Map;

/**
 * Interface for channel services functions.
 */
public interface ChannelManager {

    /**
     * Update channel parameters
     *
     * @param channelId the channel id
     * @param data      the data to apply
     * @throws ChannelException the channel exception
     */
    void updateChannel(Long channelId, Map<String, Object> data) throws ChannelException;

    /**
     * Same signature as updateChannel: takes a data map for the channel and reports failure as
     * ChannelException.
     */
    void rollbackChannel(Long channelId, Map<String, Object> data) throws ChannelException;

    /**
     * change function from class {@link com.welvera.easy.channel.MamcoFunction}
     *
     * @param channel the channel
     * @throws ChannelException the channel exception
     */
    void changeFunctionBySubUnit(Channel channel, int subUnit) throws ChannelException;



    /**
     * The id parameter is named encodeId; labels are passed as a string-keyed map.
     */
    void updateChannelLabel(Long encodeId, Map<String, Object> labels) throws ChannelException;
}
