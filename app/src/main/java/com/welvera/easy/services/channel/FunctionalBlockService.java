/*
 * Declares operations that tie channels to catalog user functions. They cover updating the
 * parameters of functional blocks, replacing the blocks in a channel from a catalog entry, and
 * setting a function on a generic channel while a default link is being set.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import java.util.List;

public interface FunctionalBlockService {

    /**
     * Update the parameters of provided user functions in the channel.
     */
    List<Parameter> updateParamsOfFunctionalBlocks(Channel channel, ParametersOfUserFunction paramsOfUserFunction, FunctionOfChannel.Parameters params);

    void replaceFunctionalBlocksInChannel(Channel channel, ChannelCatalog catalog, UserFunctionOfChannel userFunction);

    boolean setFunctionOnGenericChannelWhenSettingDefaultLink(GenericChannel destChannel, ChannelOfProduct channelOfProduct, ChannelCatalog channelOfProductCatalog);
}
