package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;

import java.util.List;
import java.util.Map;

/**
 * Interface for parameter management.
 * <p/>
 */
public interface ParameterChannelManager {

    /**
     * Get parameters for one channel and apply a filter (Optional)
     *
     * @param channelId the unique encoded channel id
     * @param data      the data to apply as filter (ranges, object indexes, etc..)
     * @return list of filtered parameters
     */
    List<Parameter> getParameters(Long channelId, Map<String, Object> data);

    /**
     * Update parameters.
     *
     * @param parameterId the parameter id
     * @param data        the data
     * @throws ChannelException the channels exception
     */
    void updateParameter(Long parameterId, Map<String, Object> data) throws ChannelException;

    /**
     * Apply a parameter with same object index and property id as the parameter passed in the data map
     * from the channel passed in data map to all the other channels that contains this parameter
     * having the same object index and property id.
     * we expect in the data map all the parameter changed in the "datas" entry of the map. We will apply
     * every parameter changed in the others channels selected
     *
     * @param channelIds        the channel ids
     * @param originalParameter the metadata ToDuplicate
     * @throws ChannelException the channel exception
     */
    void duplicateParameterOnChannels(List<Channel> channelIds, Map<String, Object> originalParameter) throws ChannelException;
}
