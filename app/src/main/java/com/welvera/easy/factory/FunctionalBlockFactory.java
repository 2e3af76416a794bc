/*
 * Three catalog-driven builders: two return whole functional blocks and one returns only the
 * parameters; each takes an object index and a property id.
 */
package com.welvera.easy.factory;

import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the functional blocks (parameters and datapoints) of a channel from the catalog.
 */
public interface FunctionalBlockFactory {

	/**
	 * Builds the blocks of a channel defined in a channel catalog, for the given ajs and target
	 * channel.
	 */
	Collection<FunctionalBlock> create(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Integer ajs,
			int objectIndex, int propertyId, MappableChannel channel);

	/**
	 * Builds the blocks of a device channel from its definition alone, with no channel catalog or
	 * ajs.
	 */
	Collection<FunctionalBlock> create(DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex, int propertyId);

	/**
	 * Builds the parameters alone, with no datapoints or block around them.
	 */
	Map<Long, Parameter> getParametersOfFunctionalBlockFromCatalog(ChannelCatalog channelCatalog, Integer ajs,
			int objectIndex, int propertyId);
}
