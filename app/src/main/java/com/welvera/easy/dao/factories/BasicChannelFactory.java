/*
 * Builds plain BasicChannel objects through the template in AbstractChannelFactory, which calls
 * createNewChannel first and then fills the shared channel field step by step.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.BasicChannel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(value = BasicChannelFactory.class)
public class BasicChannelFactory extends AbstractChannelFactory {

    @Override
    public void createNewChannel(Long channelId) {
        this.channel = new BasicChannel(channelId);
    }

    @Override
    protected void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
            int objectIndex, int propertyId, Integer userFunctionId) {
        // The userFunctionId argument is not passed on; functional blocks are always built with a
        // null user function id.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct, null, objectIndex, propertyId);
    }

    @Override
	protected void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
		// false selects the non-generic connection code lists.
		completeChannelWithConnectionCodesLists(channelCatalog, channelOfProduct,false);

	}
}
