package com.welvera.easy.factory;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;

import java.util.Map;

/**
 * Builds channel parameters from the catalog.
 */
public interface ParameterFactory {

	/**
	 * @return the function (AJS selection) parameter of a generic channel
	 */
	Parameter createFunctionParameter(int objectIndex, int propertyId);

	/**
	 * @return the parameters of the given function of a channel, keyed by parameter id
	 */
	Map<Long, Parameter> create(ChannelCatalog channelCatalog, Integer ajs, int objectIndex, int propertyId);

	/**
	 * @return the parameters of a device channel, keyed by parameter id
	 */
	Map<Long, Parameter> create(DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex, int propertyId);

	/**
	 * @return the private parameters of a channel of a product, keyed by parameter id
	 */
	Map<Long, Parameter> createPrivateParameters(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
			Integer ajs, int objectIndex, int propertyId);

	/**
	 * @return the catalog form of the given parameters, under the same keys
	 */
	Map<Long, ParametersOfUserFunction.Parameter> fromMapOfParameter(Map<Long, Parameter> inputMap);

	/**
	 * @return the run state control parameter used to synchronise the application of a product
	 */
	Parameter createParameterForProductAMSync();
}
