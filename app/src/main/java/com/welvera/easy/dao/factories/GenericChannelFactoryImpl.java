package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Builds a GenericChannel with a function parameter and an optional user function that decides the
 * ajs used for the functional blocks.
 */
@Component
@Service(GenericChannelFactoryImpl.class)
public class GenericChannelFactoryImpl extends AbstractChannelFactory {
    
    @Reference
    private ParameterFactory parameterFactory;
    
    public GenericChannelFactoryImpl(){
    }
    
    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#createNewChannel(java.lang.Long)
     */
    @Override
    public void createNewChannel(Long channelId) {
        channel = new GenericChannel(channelId);
    }


    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#completeChannelWithConnectionCodesInfo(com.welvera.easy.services.catalog.ChannelCatalog, com.welvera.easy.services.catalog.ChannelOfProduct)
     */
    @Override
    protected void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
        completeChannelWithConnectionCodesLists(channelCatalog, channelOfProduct, true);
    }

    /* (non-Javadoc)
     * @see com.welvera.easy.dao.factories.AbstractChannelFactory#completeChannelWithFunctionInfos(com.welvera.easy.services.catalog.ChannelCatalog, com.welvera.easy.services.catalog.ChannelOfProduct, int, int, java.lang.Integer)
     */
    @Override
    protected void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, int objectIndex , int propertyId, Integer userFunctionId) {
        // The objectIndex argument is used only for the function parameter. The blocks get the
        // index computed in setFunctionalBlockOnGeneric.
        completeChannelWithFunctionParameter(objectIndex, propertyId);
        // at first put the user function on the channel by using the user function id
        UserFunctionOfChannel userFunction = completeChannelWithUserFunction(userFunctionId, channelCatalog);
        // then put the functional block or if no user function was set on the channel a "fbless" functional block on the channel
        if(userFunction != null){
            // This assumes a function of the channel exists for every resolved user function id.
            // Its AJS then drives the object index, the function and the subunit.
            FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunctionId);
            setFunctionalBlockOnGeneric(channelCatalog, channelOfProduct, userFunction,functionOfChannel.getAJS(), propertyId);
    
        } else {
            // With no user function, ajs is null: the blocks are built from the first function of
            // the channel, and no function or subunit is set.
            setFunctionalBlockOnGeneric(channelCatalog, channelOfProduct, userFunction, null, propertyId);           
        }
   }

    private void completeChannelWithFunctionParameter(int objectIndex , int propertyId) {
        Parameter functionParameter = parameterFactory.createFunctionParameter(objectIndex, propertyId);
        // The size comes from the catalog parameter "PART_Adaptive_Selection", and the container
        // size is the channel's value at this point.
        functionParameter.setSize(catalogService.getParameter("PART_Adaptive_Selection").getSize());
        functionParameter.setContainerSize(channel.getContainerSize());
        ((GenericChannel)channel).setFunctionParameter(functionParameter);
    }

    private UserFunctionOfChannel completeChannelWithUserFunction(Integer userFunctionId,
            ChannelCatalog channelCatalog) {
        UserFunctionOfChannel userFunction = null;
        // if a user function id was set
        // resolve the user function
        // and set it on the generic channel
        if(userFunctionId != null){
            // An id that does not resolve leaves the user function id unset and follows the same
            // path as a null id.
            userFunction = catalogService.getUserFunction(userFunctionId, channelCatalog);
            if(userFunction != null){
                ((GenericChannel)channel).setUserFunctionId(userFunction.getId());
            }
        }
        return userFunction;
    }

    private void setFunctionalBlockOnGeneric(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, UserFunctionOfChannel userFunction, Integer ajs, int propertyId) {
        // The value 0 is kept when there are no function object indexes, and in that case the
        // channel's object index is left unchanged. Without ajs, the channel's own AJS (0 while it
        // has no function) gives the index.
        int functionObjectIndex = 0;
        if(channelOfProduct.getFunctionObjectIndexes() != null){
            functionObjectIndex = catalogService.findFunctionObjectIndex(ajs != null ? ajs : ((GenericChannel)channel).getAjs(),
                    channelOfProduct.getFunctionObjectIndexes().getObjectIndex());
            channel.setObjectIndex(functionObjectIndex);
        }
        if(userFunction != null){
            try {
                ((GenericChannel)channel).setFunction(ajs, userFunction.getId());
            } catch (ChannelException e) {
                // A failure to set the function is only logged, and the subunit and functional
                // blocks are still set.
                logger.error("Error while setting the function for the channel " + channel.getName(), e);
            }
            channel.setSubunit(catalogService.getSubUnit(userFunction.getId(), catalogService.getFunctionOfChannelByAjs(channelCatalog, ajs)));
       
        } 

        // This runs on every path, with or without a user function.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct, ajs, functionObjectIndex ,propertyId);

    }
    
	protected void bindParameterFactory(ParameterFactory parameterFactory) {
		this.parameterFactory = parameterFactory;
	}
	
	/**
	 * The field is cleared only if the departing instance is the one held.
	 */
	protected void unbindParameterFactory(ParameterFactory factory) {
		if (this.parameterFactory == factory) {
			this.parameterFactory = null;
		}
	}
}
