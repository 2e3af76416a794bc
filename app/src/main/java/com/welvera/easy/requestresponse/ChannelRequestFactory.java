/*
 * Static factory that turns channel state into Request objects: parameter writes, parameter reads,
 * group address reads, init parameter frames, and label reads and writes. Each request is built
 * with a fresh RequestBuilder and given a group formed from the channel's media type, product id
 * and channel id, so requests for the same channel share a group. Parameters are cloned before
 * they are stored, so later changes to the channel's parameters do not alter a built request; a
 * parameter that fails to clone is logged and left out. The set-function request can carry one
 * inner request that holds the channel's public parameters with user-supplied overrides.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.IgnoreMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRequestFactory {
	private static final String CANT_CLONE_PARAMETER_LOG_MESSAGE = "Can't clone parameter";

	private static final Logger LOGGER = LoggerFactory.getLogger(ChannelRequestFactory.class);

	private static final int SET_FUNCTION_NB_RETRY = 3;

	private static final int PARAMETER_NB_RETRY = 3;

	/**
	 * Not instantiable; every entry point is static.
	 */
	private ChannelRequestFactory() {
		// Private constructor does nothing
	}

	/**
	 * Create setFunction Request.
	 * 
	 * @param channel
	 * @param cachedChannelId
	 * @param functionParameter
	 * @param userFunctionParameters
	 * @return the set function request
	 */
	public static Request createSetFunctionRequest(Channel channel, Long cachedChannelId, Parameter functionParameter,
			Collection<Parameter> userFunctionParameters) {
		// The outer request writes only the function parameter, keyed by its id string, and
		// records the cached channel id; the user function parameters travel in a separate inner
		// request. When functionParameter is null, the outer request carries neither the
		// individual address nor channel.params.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withProperty("cachedid", cachedChannelId);
		requestBuilder.withProperty("channelIndex", channel.getIndex());
		requestBuilder.withType("writeParameter");
		if (functionParameter != null) {
			// Add knx device as property
			requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
			// Add main parameter as property
			Map<String, Parameter> map = new HashMap<>();
			try {
				// On CloneNotSupportedException the map stays empty but is still attached as
				// channel.params.
				map.put(functionParameter.getId().toString(), functionParameter.clone());
			} catch (CloneNotSupportedException e1) {
				LOGGER.warn(CANT_CLONE_PARAMETER_LOG_MESSAGE, e1);
			}
			requestBuilder.withProperty("channel.params", map);
		}
		// add inner request with user function parameters
		List<Request> innerRequests = createInnerRequests(channel, userFunctionParameters);
		// Inner requests are attached only when createInnerRequests collected something, so a call
		// without user parameters gives a single flat request.
		if (!innerRequests.isEmpty()) {
			requestBuilder.withInnerRequests(innerRequests);
		}
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(SET_FUNCTION_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		return requestBuilder.build();
	}

	public static Request createSingleParameterRequest(Channel channel, Parameter parameter) {
		// Same shape as the set-function request, but without the cached id or inner requests.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withProperty("channelIndex", channel.getIndex());
		requestBuilder.withType("writeParameter");
		if (parameter != null) {
			// Add knx device as property
			requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
			// Add main parameter as property
			Map<String, Parameter> map = new HashMap<>();
			try {
				map.put(parameter.getId().toString(), parameter.clone());
			} catch (CloneNotSupportedException e1) {
				LOGGER.warn(CANT_CLONE_PARAMETER_LOG_MESSAGE, e1);
			}
			requestBuilder.withProperty("channel.params", map);
		}
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		return requestBuilder.build();
	}

	/**
	 * Creates private parameter request (variable help).
	 * 
	 * @param channel
	 * @param privateParameters
	 * @param defaultValue
	 * @param count
	 * @return the help variable request
	 */
	public static Request createPrivateParameterRequest(Channel channel, List<Parameter> privateParameters,
			byte[] defaultValue, int count) {
		// Unlike createParameterRequest, private parameters are not filtered out here; only those
		// with a null start index are skipped. The default value, size and the isPrivateParameter
		// flag are added as properties next to the parameters.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withProperty("channelIndex", channel.getIndex());
		requestBuilder.withType("writeParameter");

		Map<String, Parameter> parameters = new HashMap<>();
		for (Parameter param : privateParameters) {
			try {
				if (param.getStartIndex() != null) {
					parameters.put(param.getId().toString(), param.clone());
				}
			} catch (CloneNotSupportedException e) {
				logErrorParameterCouldNotBeCloned(param, e);
			}
		}
		requestBuilder.withProperty("channel.params", parameters);
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);

		// Private parameter data
		requestBuilder.withProperty("privateParameterDefaultValue", defaultValue);
		requestBuilder.withProperty("privateParameterSize", count);
		requestBuilder.withProperty("isPrivateParameter", true);
		return requestBuilder.build();
	}

	private static void logErrorParameterCouldNotBeCloned(Parameter param, CloneNotSupportedException e) {
		// The parameter fills the placeholder and the exception, passed last, is logged as the
		// throwable by SLF4J.
		LOGGER.error("The parameter {} could not be cloned, it will not be set.", param, e);
	}

	/**
	 * Creates parameter request (write).
	 * 
	 * @param channel
	 * @return the parameter request
	 */
	public static Request createParameterRequest(Channel channel) {
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withProperty("channelIndex", channel.getIndex());

		Map<String, Parameter> parameters = getChannelParametersMap(channel);
		requestBuilder.withProperty("channel.params", parameters);

		requestBuilder.withType("writeParameter");
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		return requestBuilder.build();
	}

	/**
	 * Collects clones of the channel's public parameters that have a start index, keyed by id
	 * string; e.g. a list holding one indexed public parameter, one private parameter and one
	 * public parameter with a null start index gives a one-entry map. A later parameter with the
	 * same id overwrites an earlier one.
	 */
	private static Map<String, Parameter> getChannelParametersMap(Channel channel) {
		Map<String, Parameter> parameters = new HashMap<>();
		for (Parameter param : channel.getParameterList()) {
			try {
				if (!param.isPrivate() && param.getStartIndex() != null) {
					parameters.put(param.getId().toString(), param.clone());
				}
			} catch (CloneNotSupportedException e) {
				logErrorParameterCouldNotBeCloned(param, e);
			}
		}
		return parameters;
	}

	/**
	 * Returns an empty list for null or empty user parameters, so no cloning is done. Otherwise a
	 * single inner request is built from every public, indexed channel parameter, each replaced by
	 * the user's version when the names match, so the inner request writes the whole public
	 * parameter set and not just the changed ones.
	 */
	private static List<Request> createInnerRequests(Channel channel, Collection<Parameter> userFunctionParameters) {
		List<Request> innerRequests = new ArrayList<>();
		if (CollectionUtils.isNullOrEmpty(userFunctionParameters)) {
			return innerRequests;
		}

		Map<String, Parameter> parameters = new HashMap<>();
		for (Parameter param : channel.getParameterList()) {
			addParameters(userFunctionParameters, parameters, param);
		}
		// The map can still be empty when the channel has no public indexed parameter, and then no
		// inner request is made.
		if (!CollectionUtils.isMapNullOrEmpty(parameters)) {
			Request innerRequest = getInnerRequest(parameters, channel);
			innerRequests.add(innerRequest);
		}
		return innerRequests;
	}

	private static void addParameters(Collection<Parameter> userFunctionParameters, Map<String, Parameter> parameters,
			Parameter param) {
		// Matching is by name, and if several user parameters share the name, the last one in
		// iteration order wins. The key is taken from the substituted parameter's id, so a user
		// parameter with a different id is stored under its own id. A failed clone, whether of the
		// channel parameter or of the user parameter, drops this entry entirely.
		if (!param.isPrivate() && param.getStartIndex() != null) {
			try {
				Parameter paramToAdd = param.clone();
				for (Parameter ufParam : userFunctionParameters) {
					if (ufParam.getName().equals(paramToAdd.getName())) {
						paramToAdd = ufParam.clone();
					}
				}
				parameters.put(paramToAdd.getId().toString(), paramToAdd);
			} catch (CloneNotSupportedException e) {
				logErrorParameterCouldNotBeCloned(param, e);
			}
		}
	}

	/**
	 * Unlike the outer requests, this one sets no state, retry count or error mode on the builder,
	 * only type, address, group, parameters and priority 2.
	 */
	private static Request getInnerRequest(Map<String, Parameter> parameters, Channel channel) {
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withType("writeParameter");
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withProperty("channel.params", parameters);
		return requestBuilder.withPriority(2).build();
	}

	/**
	 * The group name is formatted from three strings in this order: media type, product id and
	 * channel id. Channel arguments are passed here too, acting as MappableChannel.
	 */
	private static String getGroupFromChannel(MappableChannel channel) {
		MediaType mediaType = channel.getMediaType();
		String[] ids = { mediaType.toString(), String.valueOf(channel.getProductId()),
				String.valueOf(channel.getId()) };
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}

	/**
	 * Creates read parameter request.
	 * 
	 * @param channel
	 * @param individualAddress
	 * @param parameter
	 * @param overrideMode
	 * @param persist
	 * @param skipDownloadableItem
	 * @return read parameter request
	 */
	public static Request createReadParameterRequest(Channel channel, IndividualAddress individualAddress,
			Parameter parameter, OverrideMode overrideMode, boolean persist, boolean skipDownloadableItem) {

		// The individual address comes from the argument, not from the channel. The caller chooses
		// the override mode, persistence and whether downloadable items are skipped, while
		// configuration mode is always skipped.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withType("readParameter");
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withSkipConfigurationMode(true);
		requestBuilder.withOverrideMode(overrideMode);
		requestBuilder.withPersist(persist);
		requestBuilder.withSkipDownloadableItem(skipDownloadableItem);
		requestBuilder.withProperty("individualAddress", individualAddress);
		requestBuilder.withProperty("channelIndex", channel.getIndex());
		try {
			// parameter must be non-null because clone is called on it directly; if the clone
			// fails, the request is still built but has no parameter property.
			requestBuilder.withProperty("parameter", parameter.clone());
		} catch (CloneNotSupportedException e) {
			LOGGER.warn(CANT_CLONE_PARAMETER_LOG_MESSAGE, e);
		}
		return requestBuilder.build();
	}

	/**
	 * Creates read group address(es) request.
	 * 
	 * @param channel
	 * @return group address(es) request
	 */
	public static Request createReadGroupAddressRequest(Channel channel) {
		// Read-only request in direct override mode with persistence off. The product profile is
		// stored by enum name and the datapoint types as a plain int array.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withType("readGroupAddresses");
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withPersist(false);
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withSkipConfigurationMode(true);
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withProperty("objectIndex", channel.getObjectIndex());
		requestBuilder.withProperty("channelId", channel.getId());
		requestBuilder.withProperty("productProfile", channel.getProductProfile().name());
		requestBuilder.withProperty("offset", channel.getBaseOffset());

		int[] dpNumbers = getDpNumbers(channel.getDatapointList());
		requestBuilder.withProperty("dataPointsList", dpNumbers);

		requestBuilder.withProperty("channelIndex", channel.getIndex());
		return requestBuilder.build();
	}

	/**
	 * Create InitParameterFrame request.
	 * 
	 * @param channel
	 * @param ch
	 * @return InitParameterFrame request
	 */
	public static Request createInitParameterFrame(Channel channel,
			ChannelOfProduct.InitParameterFrames.InitParameterFrame ch) {
		// Uses batch override mode with persistence on and priority 2, and does not skip
		// downloadable items.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withType("writeInitParameterFrames");
		requestBuilder.withPriority(2);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		requestBuilder.withSkipDownloadableItem(false);
		requestBuilder.withPersist(true);

		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		// Object index and property id are converted through BigInteger and narrowed with
		// intValue, which keeps only the low 32 bits of a larger value.
		requestBuilder.withProperty("objectIndex", new BigInteger(ch.getObjectIndex()).intValue());
		requestBuilder.withProperty("propertyId", new BigInteger(ch.getPropertyId()).intValue());
		requestBuilder.withProperty("count", ch.getNbElement());
		requestBuilder.withProperty("startIndex", ch.getStartIndex());
		requestBuilder.withProperty("data", ch.getData());

		return requestBuilder.build();
	}

	/**
	 * Copies each datapoint's DPT number into an array in list order; e.g. numbers 1, 5 and 9 give
	 * [1, 5, 9], and an empty list gives an empty array.
	 */
	private static int[] getDpNumbers(List<DataPoint> dataPointsList) {
		int[] tab = new int[dataPointsList.size()];
		for (int i = 0; i < dataPointsList.size(); i++) {
			tab[i] = dataPointsList.get(i).getDptNumber();
		}
		return tab;
	}

	/**
	 * Create label write request.
	 * 
	 * @param channel
	 * @param modifiedLabels
	 * @param blackListProductIfFailed
	 * @return label write request
	 */
	public static Request createLabelWriteRequest(MappableChannel channel, Map<String, Object> modifiedLabels,
			boolean blackListProductIfFailed) {
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withPriority(2);
		requestBuilder.withType("requestChannelWriteLabel");
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		// blackListProductIfFailed picks the IgnoreMode, which is stored by name: true gives
		// CHANNEL_NO_MORE_EXISTS and false gives ALLOW_REQUEST_FAILURE.
		requestBuilder.withProperty("IgnoreMode", blackListProductIfFailed ? IgnoreMode.CHANNEL_NO_MORE_EXISTS.name()
				: IgnoreMode.ALLOW_REQUEST_FAILURE.name());
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withProperty("channelId", channel.getId());
		requestBuilder.withProperty("channelLabels", modifiedLabels);
		return requestBuilder.build();
	}

	/**
	 * Create label read request.
	 * 
	 * @param channel
	 * @return label read request
	 */
	public static Request createReadLabelsRequest(MappableChannel channel) {
		// Not persisted, and skips downloadable items and configuration mode; the label write sets
		// none of these flags.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withPriority(2);
		requestBuilder.withType("requestChannelReadLabels");
		requestBuilder.withGroup(getGroupFromChannel(channel));
		requestBuilder.withRetry(PARAMETER_NB_RETRY);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withPersist(false);
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withSkipConfigurationMode(true);
		requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
		requestBuilder.withProperty("channelId", channel.getId());
		return requestBuilder.build();
	}

}
