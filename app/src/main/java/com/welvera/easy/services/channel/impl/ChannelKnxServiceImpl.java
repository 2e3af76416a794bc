/*
 * Turns channel operations into KNX requests for the request manager. Label writes, function and
 * parameter writes and group-address removal are queued without waiting, while label, parameter
 * and group-address reads run synchronously and take their results from the response properties of
 * a FINISHED event. Label reads and writes apply only to non-device channels with the FEC profile.
 * Private parameter writes need the channel's entry in the product catalog, found through the
 * catalog service. Failures are either only logged or rethrown as ChannelException, with a code
 * that depends on the operation.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.requestresponse.ChannelRequestFactory;
import com.welvera.easy.requestresponse.LinkRequestFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.PrivateParameters;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.localization.request.LocalizationRequestFactory;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.utils.exception.EntityException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ChannelKnxService.class)
public class ChannelKnxServiceImpl implements ChannelKnxService {
	private final Logger		logger									= LoggerFactory.getLogger(this.getClass());

	private static final String	IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE	= "Impossible to add request";
	private static final String	NO_EVENT_RECEIVED						= "No event received";

	@Reference
	RequestManager				requestManager;

	@Reference
	CatalogService				catalogService;

	/**
	 * Does nothing for non-FEC or device channels or for a null or empty label map; a failure to
	 * queue is only logged, so the caller is not told.
	 */
	@Override
	public void updateChannelLabels(Channel channel, Map<String, Object> modifiedLabels,
									boolean blackListProductIfFailed) {
		if (ProductProfile.FEC.equals(channel.getProductProfile()) && !channel.isDevice()) {
			if (modifiedLabels != null && !modifiedLabels.isEmpty()) {
				Request createLabelWriteRequest = ChannelRequestFactory.createLabelWriteRequest(channel,
																								modifiedLabels,
																								blackListProductIfFailed);
				try {
					requestManager.addRequest(createLabelWriteRequest);
				} catch (RequestResponseException e) {
					logger.error("error while adding request to request manager", e);

				}
			}
		}

	}

	@Override
	public void setFunctionOnBus(GenericChannel channel, Collection<Parameter> userFunctionParameters,
								 Long cachedChannelId) throws ChannelException {

		// The channel's own function parameter is sent together with the user parameters, and
		// cachedChannelId is passed through to the request factory.
		Request request = ChannelRequestFactory.createSetFunctionRequest(channel, // 
																		 cachedChannelId, // 
																		 channel.getFunctionParameter(),//
																		 userFunctionParameters);
		try {			
			requestManager.addRequest(request);
		} catch (RequestResponseException e) {
			throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e,
										ChannelExceptionCode.REQUEST_ERROR);
		}
	}
	@Override
	public void writeLocalizationGroupAddresses(LocalizationChannel localizationChannel) {
		// A queue failure is logged and not thrown.
		Request requestWrite = LocalizationRequestFactory.createWriteLocalizationGroupAddressesRequest(localizationChannel);
		try {
			requestManager.addRequest(requestWrite);
		} catch (EntityException e) {			
			logger.error("Error when preconfiguring localization group addresses",e);
		}
		
	}
	
	/**
	 * Queues exactly one request chosen by the given parameter: a MAMC parameter is written alone,
	 * a private one triggers a write of all private parameters of the channel, and any other
	 * triggers a write of the public parameters. The MAMC check comes before the private one, and
	 * a null parameter throws PARAMETER_ERROR before anything is queued.
	 */
	@Override
	public void setParameter(Channel channel, Parameter parameter) throws ChannelException {
		logger.debug("start setting parameter");
		if (parameter == null) {
			throw new ChannelException("No parameter to set", ChannelExceptionCode.PARAMETER_ERROR);
		}				
		try {
			if (parameter.isMamc()) {
				setMamcParameter(channel, parameter);
				
			} else if (parameter.isPrivate()) {
				setPrivateParameters(channel);
			}
			else {
				setPublicParameters(channel);
			}
		} catch (RequestResponseException e) {
			throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e,
					ChannelExceptionCode.REQUEST_ERROR);
		}
		logger.debug("end setting parameter");

	}

	private void setPublicParameters(Channel channel) throws RequestResponseException {
		Request request = ChannelRequestFactory.createParameterRequest(channel);
		requestManager.addRequest(request);
	}
	
	/**
	 * Throws PARAMETER_ERROR when the catalog has no matching channel; the request combines the
	 * functional block's private parameter values with the catalog's default values and parameter
	 * size.
	 */
	private void setPrivateParameters(Channel channel) throws ChannelException, RequestResponseException {
		ChannelOfProduct channelOfProduct = getChannelOfProduct(channel);
		if (channelOfProduct == null) {
			throw new ChannelException("No catalog channel found for channel " + channel.getId(),
										ChannelExceptionCode.PARAMETER_ERROR);
		}
		PrivateParameters privateParametersCatalog = channelOfProduct.getPrivateParameters();
		Request request = null;
	    request = ChannelRequestFactory.createPrivateParameterRequest(
	    						channel, //
									channel.getFunctionalBlock().getPrivateParameters(), //
									privateParametersCatalog.getDefaultValues(), //
									privateParametersCatalog.getParameterSize());
		
		requestManager.addRequest(request);
	}

	private void setMamcParameter(Channel channel, Parameter parameter) throws RequestResponseException  { 
		Request request = ChannelRequestFactory.createSingleParameterRequest(channel, parameter);
		requestManager.addRequest(request);		
	}

	/**
	 * Each MAMC parameter gets its own request, while private and public parameters each produce
	 * at most one block request, guarded by the two flags; e.g. [private, private, public, MAMC]
	 * queues three requests. The first failure ends the loop and is only logged, so later
	 * parameters are not sent.
	 */
	@Override
	public void setParameters(Channel channel) {
		List<Parameter> parameters = channel.getParameterList();
		boolean privateParametersSet = false;
		boolean publicParametersSet = false;
		try {
			for (Parameter parameter : parameters) {
				if (parameter.isMamc()) {
					setMamcParameter(channel, parameter);				
				} else if (parameter.isPrivate() && (!privateParametersSet)) {
						privateParametersSet=true;
						setPrivateParameters(channel);					
				} else if (!parameter.isPrivate() && (!publicParametersSet)) {	
						publicParametersSet=true;
						setPublicParameters(channel);
				}
			}
		} catch (RequestResponseException | ChannelException e) {
			logger.error("Impossible to update parameters of channel",e);
		}
	}

	/**
	 * Queues one remove request per group address of the datapoint, each tagged with linkAction
	 * removeGroupAddress; a failure to queue one is logged and the loop goes on with the next
	 * address.
	 */
	public void removeGroupAddressOnBus(Channel channel, DataPoint datapoint) throws ChannelException {
		for (GroupAddress groupAddress : datapoint.getAddressSet()) {
			try {
				Request request = LinkRequestFactory.createRemoveGroupAddressRequest(channel,
																						datapoint.getDptNumber(),
																						datapoint.getCatalogId(),
																						groupAddress);
				request.putProperty("linkAction", "removeGroupAddress");
				requestManager.addRequest(request);
			} catch (RequestResponseException e) {
				logger.error("error occurs when adding the request through requestManager " + datapoint.getId(), e);
			}
		}
	}

	@Override
	public void readLabelsFromBus(MappableChannel channel) throws ChannelException {
		// Only FEC non-device channels are read from the bus; any other channel gets its location
		// set to the topology root id instead.
		if (ProductProfile.FEC.equals(channel.getProductProfile()) && !channel.isDevice()) {
			Request request = ChannelRequestFactory.createReadLabelsRequest(channel);
			try {
				Event event = requestManager.processRequestSynchronously(request);

				// Any other event topic leaves the channel unchanged without an error.
				if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
					Map<String, Object> labels = extractLabelsFromEvent(event);
					channel.updateProperties(labels);
				}

			} catch (RequestResponseException e) {
				// A missing response and any other request failure differ only in the message;
				// both carry REQUEST_ERROR.
				if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
					throw new ChannelException(NO_EVENT_RECEIVED, e, ChannelExceptionCode.REQUEST_ERROR);
				} else {
					throw new ChannelException("error while adding request in queue", e,
												ChannelExceptionCode.REQUEST_ERROR);
				}
			}
		} else {
	
			channel.setLocation(TopologyConstants.ROOT_ID.toString());

		}

	}

	/**
	 * The read uses direct override mode. The value returned is read back from parameterToRead
	 * after the bus value has been stored in it, so a FINISHED event without a parameter returns
	 * the value as it was before the read. Any other topic throws RELEARNING_AJS_ERROR.
	 */
	@Override
	public BigDecimal readParameterValueFromBus(Channel channel, Parameter parameterToRead, BundleContext bc)
			throws ChannelException {

		Request request = ChannelRequestFactory.createReadParameterRequest(	channel, //
				channel.getProductIndividualAddress(),//
				parameterToRead,//
				OverrideMode.DIRECT, false, true);
		// The value before the read is kept only for comparison in the debug logs.
		BigDecimal defaultValue = parameterToRead.getValue();
		
		try {
			Event event = requestManager.processRequestSynchronously(request);

			if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
				readParameterfromRequest(parameterToRead, defaultValue, event);
			} else {
				String message = "Could not read the parameter " + parameterToRead.getName() + " from the channel " + channel.getId();
				logger.error(message);
				throw new ChannelException(message, ChannelExceptionCode.RELEARNING_AJS_ERROR);
			}

		} catch (RequestResponseException e) {
			if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
				logger.error(NO_EVENT_RECEIVED, e);
				throw new ChannelException(NO_EVENT_RECEIVED, e, ChannelExceptionCode.RELEARNING_AJS_ERROR);
			} else {
				logger.error(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e);
				throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e,
											ChannelExceptionCode.RELEARNING_AJS_ERROR);
			}
		}
		return parameterToRead.getValue();
	}

	/**
	 * Overwrites the parameter's value with the read one, even when the read value is null; the
	 * logs only report differences, e.g. a prior value of 5 and a read of 7 logs that the value
	 * was already set.
	 */
	private void readParameterfromRequest(Parameter parameterToRead, BigDecimal defaultValue, Event event) {
		Parameter parameter = extractParameterFromEvent(event);
		if (parameter != null) {
			BigDecimal readValue = parameter.getValue();
			parameterToRead.setValue(readValue);
			if (defaultValue == null && readValue != null) {
				logger.debug("Default value of {} parameter is null but readValue is {}",
							 parameterToRead.getNameRef(), readValue.toString());
			} else if (defaultValue != null && !defaultValue.equals(readValue)) {
				logger.debug("Value of {} parameter was already set (value {}, default {}) ",
							 parameterToRead.getNameRef(), String.valueOf(parameterToRead.getValue()),
							 defaultValue.toString());
			}
			
		}
	}
	/**
	 * Returns the map stored under groupAddress in the response properties, which is null when the
	 * FINISHED event has no response properties or no such entry; any other topic throws
	 * RELEARNING_GROUP_ADDRESS_ERROR.
	 */
	@Override
	public Map<Integer, Set<GroupAddress>> readGroupAddress(Channel channel) throws ChannelException {
		Map<Integer, Set<GroupAddress>> groupAddress = null;
		Request request = ChannelRequestFactory.createReadGroupAddressRequest(channel);
		try {
			Event event = requestManager.processRequestSynchronously(request);
			if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
				groupAddress = extractGroupAddressFromEvent(event);
			} else {
				throw new ChannelException("Error during execution of read group address request", ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
			}
		
		} catch (RequestResponseException e) {			
			// The request exception is logged here, and the ChannelException thrown below carries
			// only the message and code.
			if (RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED.equals(e.getExceptionCode())) {
				logger.error(NO_EVENT_RECEIVED, e);
				throw new ChannelException(NO_EVENT_RECEIVED, ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
			} else {
				logger.error(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE, e);
				throw new ChannelException(IMPOSSIBLE_TO_ADD_REQUEST_LOGMESSAGE,
											ChannelExceptionCode.RELEARNING_GROUP_ADDRESS_ERROR);
			}
		}
		
		return groupAddress; 
	}
	
	
	/**
	 * Returns null unless the event is FINISHED and its response properties hold a parameter
	 * entry; the cast expects that entry to be a Parameter.
	 */
	private synchronized Parameter extractParameterFromEvent(Event event) {
		Parameter param = null;
		if ("com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic())) {
			Map<String, Object> responseProperties = (Map<String, Object>) event
																					.getProperty("responseProperties");
			if (responseProperties != null) {
				param = (Parameter) responseProperties.get("parameter");
			}
		}
		return param;
	}

	/**
	 * The whole response property map is taken as the label map, so every key in it reaches
	 * updateProperties.
	 */
	private Map<String, Object> extractLabelsFromEvent(Event event) {
		return (Map<String, Object>) event.getProperty("responseProperties");
	}
	
	private synchronized Map<Integer, Set<GroupAddress>> extractGroupAddressFromEvent (Event event) {
		Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
		Map<Integer, Set<GroupAddress>> groupAddress = null;
		if (responseProperties != null) {
			groupAddress = (Map<Integer, Set<GroupAddress>>) responseProperties.get("groupAddress");
		}
		return groupAddress ;
	}
		
	/**
	 * Loads the product catalog from the channel context's catalog ref and channel info, then
	 * returns the first catalog channel whose channelref bytes equal the channel's catalog
	 * reference encoded with String.getBytes in the platform default charset, or null when none
	 * matches.
	 */
	private ChannelOfProduct getChannelOfProduct(Channel channel) throws ChannelException {
		ProductCatalog productCatalog = catalogService.getProduct((String) channel.getContext().get("product.catalogRef"), (byte[]) channel.getContext().get("product.channelInfo"));
		List<ChannelOfProduct> channelsOfProduct = productCatalog.getChannels().getChannel();
		ChannelOfProduct channelOfProduct = null;
		for (ChannelOfProduct channelOfProductItem : channelsOfProduct) {
			if (Arrays.equals(channelOfProductItem.getChannelref(), channel.getChannelCatalogReference().getBytes())) {
				channelOfProduct = channelOfProductItem;
				break;
			}
		}
		return channelOfProduct;
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	/**
	 * Only the request manager currently held is cleared, so unbinding a replaced instance keeps
	 * its successor.
	 */
	protected void unbindRequestManager(RequestManager requestManager) {
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}
	
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}


}
