package com.welvera.easy.services.catalog;

import com.welvera.easy.services.catalog.DefaultLinks.Link;
import com.welvera.easy.services.catalog.FunctionObjectIndex.ObjectIndex;
import com.welvera.easy.services.catalog.ParametersOfUserFunction.Parameter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The product catalog: the products, channel types, parameter types and user functions read
 * from the catalog file of the bundle, and the look-ups made on them.
 */
public interface CatalogService {

	/**
	 * Gives the products of the catalog.
	 *
	 * @return the products, empty before the catalog is loaded
	 */
	Collection<ProductCatalog> getProducts();

	/**
	 * Gives the channel types of the catalog.
	 *
	 * @return the channel types, empty before the catalog is loaded
	 */
	Collection<ChannelCatalog> getChannels();

	/**
	 * Gives the parameter types of the catalog.
	 *
	 * @return the parameter types, empty before the catalog is loaded
	 */
	Collection<ParameterCatalog> getParameters();

	/**
	 * Gives the channel types of the given channel catalog references.
	 *
	 * @param channelTypes channel catalog references (6 bytes each)
	 * @return the matching channel types, empty for null
	 */
	Collection<ChannelCatalog> getChannels(Collection<byte[]> channelTypes);

	/**
	 * Gives the channel type of a channel catalog reference.
	 *
	 * @param channelType a channel catalog reference (6 bytes)
	 * @return the channel type, null if unknown
	 */
	ChannelCatalog getChannelCatalog(byte[] channelType);

	/**
	 * Gives the first function of a channel type with an AJS value.
	 *
	 * @param channelCatalog the channel type
	 * @param ajs the AJS value
	 * @return the function, null if none
	 */
	FunctionOfChannel getFunctionOfChannelByAjs(ChannelCatalog channelCatalog, Integer ajs);

	/**
	 * Gives the first function of a channel type that offers a user function.
	 *
	 * @param channelCatalog the channel type
	 * @param userFunctionId the user function id
	 * @return the function, null if none or if an argument is null
	 */
	FunctionOfChannel getFunctionOfChannelWithUserFunctionId(ChannelCatalog channelCatalog, Integer userFunctionId);

	/**
	 * Gives a user function of a channel type.
	 *
	 * @param newFunctionId the user function id
	 * @param channelCatalog the channel type
	 * @return the first user function with that id, null if none
	 */
	UserFunctionOfChannel getUserFunction(Integer newFunctionId, ChannelCatalog channelCatalog);

	/**
	 * Gives the catalog product of a product reference and its DD2 channel info.
	 *
	 * @param productReference the catalog id (12 characters) or the product catalog reference
	 *            (10 characters) of the product
	 * @param rawChannelInfo the channel info of the DD2 of the product
	 * @return the product, null if unknown
	 */
	ProductCatalog getProduct(String productReference, byte[] rawChannelInfo);

	/**
	 * Gives the parameter types of the given names.
	 *
	 * @param names the parameter type names
	 * @return the matching parameter types, empty for null
	 */
	Collection<ParameterCatalog> getParameters(Collection<String> names);

	/**
	 * Gives a parameter type.
	 *
	 * @param parameterType the parameter type name
	 * @return the parameter type, null if unknown
	 */
	ParameterCatalog getParameter(String parameterType);

	/**
	 * Gives the user functions of the given ids.
	 *
	 * @param userFunctionIds the ids, or null for all user functions
	 * @return the user functions
	 */
	Collection<UserFunction> getUserFunctions(Collection<Integer> userFunctionIds);

	/**
	 * Gives the value of a parameter from its label.
	 *
	 * @param nameRef the parameter type name
	 * @param label the label of a value, or the value itself
	 * @return the value, the label itself for a parameter type without listed values, null if
	 *         unknown
	 */
	String getParameterValue(String nameRef, String label);

	/**
	 * Gives a channel of the product of a channel context.
	 *
	 * @param context the channel context ("product.catalogRef" and "product.channelInfo")
	 * @param index the index of the channel in the product
	 * @return the channel of product, null if none
	 */
	ChannelOfProduct findChannelOfProductByIndex(Map<String, Object> context, Integer index);

	/**
	 * Gives a channel of a catalog product.
	 *
	 * @param productCatalogReference the product reference
	 * @param indexOfChannel the index of the channel in the product
	 * @param channelInfo the channel info of the DD2 of the product
	 * @return the channel of product, null if none
	 */
	ChannelOfProduct findChannelOfProductByIndex(String productCatalogReference, int indexOfChannel, byte[] channelInfo);

	/**
	 * Gives the user functions that a channel offers for an AJS value and parameter values.
	 *
	 * @param channelCatalog the channel type
	 * @param ajs the AJS value
	 * @param parameters the parameter values of the channel
	 * @param channelSubUnit the sub-unit of the channel
	 * @param channelOfProduct the channel of product, whose available functions restrict the
	 *            result
	 * @return the user functions, never null
	 */
	Collection<UserFunctionOfChannel> findUserFunctionOfChannel(ChannelCatalog channelCatalog, int ajs, Collection<Parameter> parameters,
			int channelSubUnit, ChannelOfProduct channelOfProduct);

	/**
	 * Gives the user functions of a channel type for an AJS value and parameter values, on sub-unit
	 * 1.
	 *
	 * @param channelCatalog the channel type
	 * @param ajs the AJS value
	 * @param parameters the parameter values of the channel
	 * @return the user functions, never null
	 */
	Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channelCatalog, int ajs, Collection<Parameter> parameters);

	/**
	 * Gives the object index of a function.
	 *
	 * @param ajs the AJS value of the function
	 * @param objectIndexes the object indexes of the functions of a channel
	 * @return the object index, 0 if none
	 */
	int findFunctionObjectIndex(int ajs, List<ObjectIndex> objectIndexes);

	/**
	 * Gives the object index of a function of a channel of product.
	 *
	 * @param channelOfProduct the channel of product
	 * @param ajs the AJS value of the function
	 * @param currentObjectIndex the object index kept when the channel lists no object indexes
	 * @return the object index
	 */
	int findFunctionObjectIndexByAjs(ChannelOfProduct channelOfProduct, int ajs, int currentObjectIndex);

	/**
	 * Gives the channel type of the localization channel of a SEC product.
	 *
	 * @param productReference the product reference
	 * @param channelInfo the channel info of the DD2 of the product
	 * @return the channel type, null if none
	 */
	ChannelCatalog getLocalizationChannelOfSecProduct(String productReference, byte[] channelInfo);

	/**
	 * Gives the functions of a channel type.
	 *
	 * @param channelCatalogReferenceAsByte the channel catalog reference
	 * @return the functions, empty if none
	 */
	List<FunctionOfChannel> getFunctionsOfChannel(byte[] channelCatalogReferenceAsByte);

	/**
	 * Gives the default links of a channel of a catalog product.
	 *
	 * @param productCatalogReference the product reference
	 * @param rawChannelInfo the channel info of the DD2 of the product
	 * @param channelIndex the index of the channel (1 based position in the product)
	 * @return the links, null if none
	 */
	List<Link> getDefaultLinks(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex);

	/**
	 * Gives the user function selected by the default links of a channel of a catalog product.
	 *
	 * @param productCatalogReference the product reference
	 * @param rawChannelInfo the channel info of the DD2 of the product
	 * @param channelIndex the index of the channel (1 based position in the product)
	 * @return the user function id, null if none
	 */
	Integer getDefaultLinkFunction(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex);

	/**
	 * Gives the catalog product of a channel context.
	 *
	 * @param context the channel context ("product.catalogRef" and "product.channelInfo")
	 * @return the product, null if unknown
	 */
	ProductCatalog getProductFromCatalog(Map<String, Object> context);

	/**
	 * Gives the number in the product of a datapoint of a channel type.
	 *
	 * @param channelReference the channel catalog reference
	 * @param functionId the user function id (input channels)
	 * @param dptCatalogId the catalog id of the datapoint
	 * @return the datapoint number, null if none
	 */
	Integer getDatapointNumber(byte[] channelReference, Integer functionId, int dptCatalogId);

	/**
	 * Gives the sub-unit of a user function of a function.
	 *
	 * @param functionId the user function id
	 * @param functionOfChannel the function
	 * @return the sub-unit, the default sub-unit if none
	 */
	Integer getSubUnit(Integer functionId, FunctionOfChannel functionOfChannel);
}
