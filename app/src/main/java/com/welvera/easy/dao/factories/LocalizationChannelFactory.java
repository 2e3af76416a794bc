/*
 * Builds localization channels on top of the shared channel-building steps. createNewChannel puts
 * a LocalizationChannelImpl in the inherited channel field, which the later steps fill in.
 * Functional blocks are always built with a null ajs, so the user function id is ignored and the
 * channel's first catalog function is used. The connection-code hook is left empty, so these
 * channels get no connection-code lists from it.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.LocalizationChannelImpl;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(LocalizationChannelFactory.class)
public class LocalizationChannelFactory extends AbstractChannelFactory {
    
    public LocalizationChannelFactory(){
    }
    
    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#createNewChannel(java.lang.Long)
     */
    @Override
    public void createNewChannel(Long channelId) {
        // Replaces any channel built by an earlier call, so this must run before the other steps.
        channel = new LocalizationChannelImpl(channelId);
    }
   
 
    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#completeChannelWithFunctionInfos(com.welvera.easy.services.catalog.ChannelCatalog, com.welvera.easy.services.catalog.ChannelOfProduct, int, int, java.lang.Integer)
     */
    @Override
    protected void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, int objectIndex , int propertyId, Integer userFunctionId) {
        // Passes a null ajs whatever userFunctionId holds.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct, null , objectIndex, propertyId);
    }
    
    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#completeChannelWithConnectionCodesInfo(com.welvera.easy.services.catalog.ChannelCatalog, com.welvera.easy.services.catalog.ChannelOfProduct)
     */
    @Override
    protected void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
    }

}
