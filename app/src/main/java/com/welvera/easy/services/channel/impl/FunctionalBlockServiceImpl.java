/*
 * Rebuilds and fills in a channel's functional blocks from catalog data when its user function
 * changes, notably when a default link carries a function for a generic channel.
 * setFunctionOnGenericChannelWhenSettingDefaultLink drives the sequence. It resolves the user
 * function, replaces the functional blocks while carrying over private parameter values from the
 * previous first block, and writes parameter values from the user function or the catalog
 * function. It then sets the AJS and user function id on the channel and posts an UPDATED event.
 * Values are converted with the catalog parameter's convertor when one exists.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.FunctionalBlockService;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FunctionalBlockService.class)
public class FunctionalBlockServiceImpl implements FunctionalBlockService {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private CatalogService catalogService;

	@Reference
	private ChannelKnxService channelKnxService;

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * update parameter of the functionnal blocks of the channel.
	 * 
	 * @param parametersOfUserFunction
	 *            parameters extracted from User Function.
	 * @param functionParameters
	 *            parameters extracted from Functions of Channel catalog.
	 * 
	 * @return the updated parameters.
	 */
	@Override
	public List<Parameter> updateParamsOfFunctionalBlocks(Channel channel, ParametersOfUserFunction parametersOfUserFunction,
			FunctionOfChannel.Parameters functionParameters) {

		// Collects each channel parameter that matched a name, including those whose conversion
		// failed and kept their old value.
		List<Parameter> updatedParameters = new ArrayList<>();

		// try first to set parameters with parameters from user function
		if (parametersOfUserFunction != null && !CollectionUtils.isNullOrEmpty(parametersOfUserFunction.getParameter())) {

			// Once the user function lists any parameter, catalog defaults are ignored, even for
			// names the user function does not list.
			for (ParametersOfUserFunction.Parameter parameterUserFunction : parametersOfUserFunction.getParameter()) {
				updateParam(channel, updatedParameters, parameterUserFunction.getName(), parameterUserFunction.getValue());
			}
		} else { // try to set parameters from functions of channel catalog.

			if (functionParameters != null && !CollectionUtils.isNullOrEmpty(functionParameters.getParameter())) {

				for (ParameterOfChannel functionParameter : functionParameters.getParameter()) {

					updateParam(channel, updatedParameters, functionParameter.getName(), functionParameter.getDefaultValue());
				}
			}
		}

		return updatedParameters;

	}

	@Override
	public void replaceFunctionalBlocksInChannel(Channel channel, ChannelCatalog channelCatalog,
			UserFunctionOfChannel userFunction) {

		// The current first block is kept aside before the list is cleared, so its private
		// parameter values can be copied onto the new block.
		FunctionalBlock functionalBlockCopy = null;

		if (!channel.getFunctionalBlocks().isEmpty()) {
			functionalBlockCopy = channel.getFunctionalBlocks().iterator().next();
		}

		int propertyId = channel.getPropertyId();

		ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(),
				channel.getIndex());

		// Without a catalog product entry or a user function, the channel's blocks and object
		// index stay as they were.
		if (channelOfProduct != null && userFunction != null) {

			FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog,
					userFunction.getId());

			Integer ajs = functionOfChannel.getAJS();

			int functionObjectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, ajs,
					channel.getObjectIndex());
			// The object index is updated on the channel before the DAO call, which receives the
			// channel as well as the explicit index.
			channel.setObjectIndex(functionObjectIndex);

			channel.getFunctionalBlocks().clear();
			// Unlike the default-function path in DefaultLinkServiceImpl, every created block is
			// kept here.
			channel.getFunctionalBlocks().addAll(channelDAO.createFunctionnalBlock(channel, channelCatalog, ajs,
					functionObjectIndex, propertyId, channelOfProduct));

			copyPrivateParameterValues(channel, functionalBlockCopy);

		}
	}

	private void copyPrivateParameterValues(Channel channel, FunctionalBlock functionalBlockCopy) {

		// copy parameter values
		if (functionalBlockCopy != null && !channel.getFunctionalBlocks().isEmpty()) {
			List<Parameter> privateParameters = functionalBlockCopy.getPrivateParameters();
			for (Parameter parameterToUpdate : channel.getFunctionalBlocks().iterator().next()
					.getPrivateParameters()) {
				updateParameter(privateParameters, parameterToUpdate);

			}
		}
	}

	private void updateParameter(List<Parameter> privateParameters, Parameter parameterToUpdate) {
		// Matches by name over the whole old list, so if two old parameters share a name the later
		// one's value wins; unmatched parameters keep their values.
		for (Parameter parameter : privateParameters) {
			if (parameterToUpdate.getName().equals(parameter.getName())) {
				parameterToUpdate.setValue(parameter.getValue());
			}
		}
	}

	/**
	 * @param name
	 *            parameter name.
	 * @param value
	 *            value of parameter.
	 */
	private void updateParam(Channel channel, List<Parameter> updatedParameters, String name, BigInteger value) {

		// An entry without a name or a value is skipped without touching the channel.
		if (name == null || value == null) {
			return;
		}

		// Every channel parameter with that name is set, so duplicates in the channel list all
		// receive the value; for example, name X with value 5 and no convertor stores the string
		// "5".
		for (Parameter parameter : channel.getParameterList()) {
			if (name.equals(parameter.getName())) {
				try {
					parameter.setValue(String.valueOf(convertToTxa(parameter, value)));
				} catch (ChannelException | ParameterConversionException e) {
					// Conversion failures are logged, and the parameter is still reported as
					// updated with its previous value.
					logger.error("error while converting value of parameter {}", parameter.getName(), e);
				}
				updatedParameters.add(parameter);
			}
		}
	}

	/**
	 * Converts the catalog value with the parameter's convertor when one exists.
	 */
	private BigDecimal convertToTxa(Parameter parameter, BigInteger defaultValue)
			throws ChannelException, ParameterConversionException {

		ParameterCatalog catalogParameter = catalogService.getParameter(parameter.getNameRef());
		ParameterValuesConvertor parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(catalogParameter);

		if (parameterValuesConvertor != null) {
			// The convertor receives BigInteger.toByteArray, the minimal big-endian
			// two's-complement bytes, so 255 arrives as the two bytes 0x00 0xFF.
			return parameterValuesConvertor.convertValueForTXA(defaultValue.toByteArray());
		}
		// Without a convertor, intValue is used, which keeps only the low 32 bits of larger
		// values.
		return BigDecimal.valueOf(defaultValue.intValue());
	}

	@Override
	public boolean setFunctionOnGenericChannelWhenSettingDefaultLink(GenericChannel channel,
			ChannelOfProduct channelOfProduct, ChannelCatalog channelCatalog) {
		boolean updateNeeded = false;

		// Expects non-null default links, which the caller checks first; without a function name
		// or a catalog entry, nothing happens and false is returned.
		if (channelOfProduct.getDefaultLinks().getFunction() != null && channelCatalog != null) {

			UserFunctionOfChannel userFunction = catalogService.getUserFunction(
					channelOfProduct.getDefaultLinks().getFunction(), channelCatalog);

			// Called even when no user function is found; replaceFunctionalBlocksInChannel then
			// leaves the blocks unchanged.
			replaceFunctionalBlocksInChannel(channel, channelCatalog, userFunction);

			FunctionOfChannel function = null;

			// Taken from the new user function, or from the current AJS when no user function is
			// found. Its catalog defaults apply only when the user function has no parameters.
			if (userFunction != null) {
				function = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog,
						userFunction.getId());
			} else if (channel.getFunctionParameter() != null && channel.getFunctionParameter().getValue() != null) {
				function = catalogService.getFunctionOfChannelByAjs(channelCatalog,
						channel.getFunctionParameter().getValue().intValue());
			}

			// From here on the result is true whether or not a user function was found.
			updateNeeded = true;

			updateParamsOfFunctionalBlocks(channel, userFunction == null ? null : userFunction.getParameters(),
					function == null ? null : function.getParameters());

			if (userFunction != null) {

				// Only a found user function sets the channel's AJS and user function id; a
				// failure there is logged, not propagated.
				setFunctionWhenSettingDefaultLink(channel, channelCatalog, userFunction);
			}

			Map<String, Object> params = new HashMap<>();
			params.put("channel.id", channel.getId());
			// postEvent delivers asynchronously, so listeners may run after this method returns;
			// the payload carries only the channel id.
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", params));
		}
		return updateNeeded;
	}

	private void setFunctionWhenSettingDefaultLink(GenericChannel channel, ChannelCatalog channelCatalog,
			UserFunctionOfChannel userFunction) {
		FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog,
				userFunction.getId());

		try {
			// The user function id is narrowed with intValue before being stored together with the
			// AJS.
			channel.setFunction(functionOfChannel.getAJS(), userFunction.getId().intValue());
		} catch (ChannelException e) {
			logger.error("Error when setting user function", e);
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Clears the reference only when the departing instance is the one held, so a newer binding
	 * survives; the other unbind methods follow the same rule.
	 */
	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService s) {
		if (this.catalogService == s) {
			this.catalogService = null;
		}
	}

	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService s) {
		if (this.channelKnxService == s) {
			this.channelKnxService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}
}
