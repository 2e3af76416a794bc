/*
 * Builds device-variant channels. createChannel first calls createNewChannel to put a new
 * DeviceChannel in the inherited channel field. It then copies the product's name, indexes and
 * container size, and adds functional blocks from functionalBlockFactory. All steps read and write
 * that shared field, so createNewChannel must run before the others. The catalog hook overrides
 * ignore the user function id and pass a null ajs.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DeviceChannel;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(DeviceChannelFactoryImpl.class)
public class DeviceChannelFactoryImpl extends AbstractChannelFactory {

	public DeviceChannelFactoryImpl() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.dao.factories.AbstractChannelFactory#createNewChannel
	 * (java.lang.Long)
	 */
	@Override
	public void createNewChannel(Long channelId) {
		// Replaces any channel built by an earlier call.
		channel = new DeviceChannel(channelId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.dao.factories.AbstractChannelFactory#
	 * completeChannelWithFunctionInfos
	 * (com.welvera.easy.services.catalog.ChannelCatalog,
	 * com.welvera.easy.services.catalog.ChannelOfProduct, int, int,
	 * java.lang.Integer)
	 */
	@Override
	protected void completeChannelWithFunctionInfos(
			ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
			int objectIndex, int propertyId, Integer userFunctionId) {
		// no usage of the user function id (don't give ajs)
		completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct,
				null, objectIndex, propertyId);
	}

	@Override
	protected void completeChannelWithConnectionCodesInfo(
			ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
		// For device channels the shared connection-code helper gets false as its flag.
		completeChannelWithConnectionCodesLists(channelCatalog,
				channelOfProduct, false);
	}

	/**
	 * Create a new channel from a device channel
	 * 
	 * @param deviceChannelOfProduct
	 * @param context
	 * @param channelId
	 * @return channel
	 */
	public Channel createChannel(
			DeviceChannelOfProduct deviceChannelOfProduct,
			Map<String, Object> context, Long channelId) {
		// Must run first, because every following step writes to the channel field.
		createNewChannel(channelId);
		completeChannelWithDeviceProductInfos(deviceChannelOfProduct, context);
		// Only the first property id is used, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		int propertyId = deviceChannelOfProduct.getPropertyId()[0];
		// Read back from the channel after it is set from the first object index entry, so it
		// equals getObjectIndex()[0].
		int objectIndex = channel.getObjectIndex();
		completeDeviceChannelWithFunctionInfos(objectIndex, propertyId,
				deviceChannelOfProduct);
		return channel;
	}

	private void completeChannelWithDeviceProductInfos(
			DeviceChannelOfProduct deviceChannelOfProduct,
			Map<String, Object> context) {

		channel.setContext(context);
		channel.setContainerSize(deviceChannelOfProduct.getContainerSize());
		channel.setName(deviceChannelOfProduct.getName());
		channel.setIndex(deviceChannelOfProduct.getIndex());
		// The localization index is set to the same value as the channel index.
		channel.setLocalizationIndex(deviceChannelOfProduct.getIndex());
		channel.setObjectIndex(deviceChannelOfProduct.getObjectIndex()[0]);
	}

	private void completeDeviceChannelWithFunctionInfos(int objectIndex,
			int propertyId, DeviceChannelOfProduct deviceChannelOfProduct) {
		// The new blocks are appended to the channel's existing list rather than replacing it.
		Collection<FunctionalBlock> functionalBlocks = functionalBlockFactory
				.create(deviceChannelOfProduct, objectIndex, propertyId);
		channel.getFunctionalBlocks().addAll(functionalBlocks);
	}

}
