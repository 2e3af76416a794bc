package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import java.util.List;

/**
 * Changes a Channel's functional blocks from catalog descriptions. The parameter update reports
 * which Parameters changed, while the replacement returns nothing.
 */
public interface ChannelMemoryService {
    /**
     * Updates the parameters of the functional blocks of a {@link Channel} and returns the changed {@link Parameter}s.
     */
    public List<Parameter> updateParamsOfFunctionalBlocks(Channel channel, ParametersOfUserFunction userFunctionParameters, FunctionOfChannel.Parameters functionParameters);

    /**
     * Replaces the functional blocks of a given {@link Channel}.
     */
    public void replaceFunctionalBlocksInChannel(Channel sampleChannel, ChannelCatalog channelCatalog, UserFunctionOfChannel existingUserFunction);
}
