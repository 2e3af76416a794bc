/*
 * Handles channel requests arriving through the request/response framework. processRequest
 * validates the request, runs the base pre-request callback and the properties processor,
 * dispatches on the type string to one handler per operation, then runs the post-request callback.
 * Handlers read their inputs from the request's property map under the
 * ChannelRequestProviderConstants keys. They call the parameter service chosen by the group's
 * media id, the label service with the channel DAO, or the base class's link service. They report
 * failure through the response state rather than by throwing.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.PropertyId;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.requestresponse.optimize.ChannelRequestKeyFactory;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.services.channel.LabelService;
import com.welvera.easy.services.channel.ParameterService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The ten type strings listed here match the ten cases of doActionAccordingToRequestType one for
 * one; a type added here also needs its own case, or it falls to the default branch and returns
 * ERROR.
 */
@Component
@Service
@Property(name = "supportedRequests", value = { 
				"writeParameter", 
				"readParameter",
				"writeLocalizationGroupAddresses",
				"writeChannelActivationPersoGroupAddress",
				"writeLocalizationModePersoGroupAddress",
				"writeChannelActivationGroupAddress",
				"readGroupAddresses",
				"requestChannelWriteLabel",
				"requestChannelReadLabels",
				"writeInitParameterFrames" })
public class ChannelRequestProvider extends
AbstractRequestProvider {

	// The reference is dynamic, so services can be bound and unbound while the component runs; the
	// copy-on-write set lets getParameterService iterate while bind or unbind changes it from
	// another thread.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = ParameterService.class, policy = ReferencePolicy.DYNAMIC)
	private Set<ParameterService> parameterServices;
	// Used only by readLabels and writeLabels; unbindLabelService clears it only when the same
	// instance is removed.
	@Reference
	private LabelService labelService;
	
	// Turns the request's channel id into the channel object handed to the label service.
	@Reference
	private ChannelDAO channelDao;
	
	@Activate
	@Override
	protected void activate(ComponentContext ctxt) {
		super.activate(ctxt);
	}

	// The set is created on the first bind, so it stays null until a service has been bound. Being
	// a set, binding the same service twice keeps a single entry.
	protected void bind(ParameterService parameterService) {
		logger.debug("A new parameter service has been bound for product of media {} ", parameterService == null ? null
				: parameterService.getMediaProperty());
		if (parameterServices == null) {
			parameterServices = new CopyOnWriteArraySet<ParameterService>();
		}
		parameterServices.add(parameterService);
	}

	protected void unbind(ParameterService parameterService) {
		logger.debug("A new Parameter service has been unbound for product of media {}", parameterService == null ? null
				: parameterService.getMediaProperty());
		// Removing a service that is not in the set leaves the set unchanged.
		parameterServices.remove(parameterService);
	}

	public Response processRequest(Request request)
			throws RequestResponseException {
		ChannelRequestValidator validator = new ChannelRequestValidator(
				getSupportedRequests());
		// Validation comes first, so if it throws, neither callback runs.
		validator.validate(request);
		super.preRequestCallBack(request);
		try {
			// A persistence failure here is thrown to the caller as a RequestResponseException
			// with a validation code instead of producing an ERROR response.
			new ChannelRequestPropertiesProcessor().process(request);
		} catch (PersistenceException e1) {
			throw new RequestResponseException(
					"Unable to process properties of request",
					e1,
					ConfigurationExceptionCode.VALIDATION_ERROR);
		}
		// If the handler throws, the exception is logged and this fresh Response is returned in
		// ERROR state in place of a handler result.
		Response response = new Response(request);
		try {
			response = doActionAccordingToRequestType(request);
		}catch(Exception e) {
			logger.error("The request {} has returned an unexpected error: {}", request, e.getMessage(), e);
			response.setState(MessageState.ERROR);
		} finally {
			// Runs for every request that reached the handler, whether it succeeded or threw.
			super.postRequestCallback(request);
		}
		return response;
	}

	private Response doActionAccordingToRequestType(Request request) {
		Response response = new Response(request);
		// A null type makes the string switch throw NullPointerException, which processRequest
		// turns into an ERROR response.
		switch (request.getType()) {
			case "writeParameter":
				response = writeParameter(request, response);
				break;
			case "readParameter":
				response = readParameter(request, response);
				break;
			case "writeLocalizationGroupAddresses":
				response = addLocalizationModeGroupAddress(request, response);
				break;
			case "writeLocalizationModePersoGroupAddress":
				response = addLocalizationModePersoGroupAddress(request, response);
				break;
			case "writeChannelActivationGroupAddress":
				response = addChannelActivationGroupAddress(request, response);
				break;
			case "writeChannelActivationPersoGroupAddress":
				response = addChannelActivationPersoGroupAddress(request, response);
				break;
			case "readGroupAddresses":
				response = readGroupAddresses(request, response);
				break;
			case "requestChannelWriteLabel":
				response = writeLabels(request, response);
				break;
			case "writeInitParameterFrames":
				response = writeInitParameterFrame(request, response);
				break;
			case "requestChannelReadLabels":
				response = readLabels(request,response);
				break;
			default:
				logger.error("ChannelRequestProvider : no type found to do the operation "+request.getType());
				response.setState(MessageState.ERROR);
				break;
		}
		return response;
	}
	
	// Reads one label per channel property id and stores each under that property id's name in the
	// response. The channel is fetched again from the DAO for each id. A ChannelException stops
	// the loop and returns ERROR, leaving the labels read so far in the response properties.
	private Response readLabels(Request request, Response response) {
		IndividualAddress individualAddress = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties().get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS));
		// Casting the raw value to long unboxes a Long; any other boxed type throws
		// ClassCastException, which the catch-all in processRequest turns into ERROR.
		long channelId = (long) request.getProperties().get(ChannelRequestProviderConstants.CHANNEL_ID);
		try {
			for(PropertyId propertyId : PropertyId.getChannelValues()) {
				String labelValue = labelService.readLabel(individualAddress, channelDao.getChannel(channelId), propertyId);
				response.getProperties().put(propertyId.getName(), labelValue);
			}
		}catch(ChannelException e) {
			logger.error("ChannelRequestProvider : error occurs during the operation readLabels",e);
			response.setState(MessageState.ERROR);
			return response;
		}
		
		response.setState(MessageState.DONE);
		return response;
	}

	// Writes each entry of the label map for the channel. A ChannelException stops at the failing
	// entry, with earlier entries already written, and sets ERROR. An empty map writes nothing and
	// still returns DONE. A null map throws NullPointerException, which ends as ERROR.
	private Response writeLabels(Request request, Response response) {
		IndividualAddress individualAddress = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties().get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS));
		long channelId = (long) request.getProperties().get(ChannelRequestProviderConstants.CHANNEL_ID);
		@SuppressWarnings("unchecked")
		Map<String, Object> labels = (Map<String,Object>) request.getProperties().get(ChannelRequestProviderConstants.CHANNEL_LABELS);
		
		try {
			for(Map.Entry<String, Object> label : labels.entrySet()) {
				labelService.writeLabel(individualAddress, channelDao.getChannel(channelId), label);
			}
			response.setState(MessageState.DONE);
		}catch(ChannelException e) {
			logger.error("ChannelRequestProvider : error occurs during the operation writeLabels",e);
			response.setState(MessageState.ERROR);
		}
		
		return response;
	}

	// Asks the link service for this media and product profile to read the group addresses for the
	// channel's given datapoint numbers. The resulting map from integer keys to address sets is
	// returned under GROUP_ADDRESS.
	private Response readGroupAddresses(Request request, Response response) {
		// Unboxing into int makes a missing object index throw NullPointerException before the
		// try, ending as ERROR through processRequest.
		int objectIndex = (Integer) request.getProperties().get(ChannelRequestProviderConstants.OBJECT_INDEX);
		IndividualAddress individualAddress = (IndividualAddress) request.getProperties().get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS);
		Long channelId = (Long) request.getProperties().get(ChannelRequestProviderConstants.CHANNEL_ID);
		// valueOf needs the exact enum constant name; an unknown name throws
		// IllegalArgumentException and a null one NullPointerException.
		ProductProfile profile = ProductProfile.valueOf((String) request.getProperties().get(ChannelRequestProviderConstants.PRODUCT_PROFILE));
		Integer baseOffset = (Integer) request.getProperties().get(ChannelRequestProviderConstants.OFFSET);
		int[] dpNumbers = (int[]) request.getProperties().get(ChannelRequestProviderConstants.DATAPOINTS_LIST);
		try {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForReadGroupAddress(profile, individualAddress, objectIndex, baseOffset, false);
			Map<Integer, Set<GroupAddress>> groupAddress = super.getLinkService(mediaType, profile).readGroupAddresses(context, channelId, dpNumbers);

			response.getProperties().put(ChannelRequestProviderConstants.GROUP_ADDRESS, groupAddress);
			response.setState(MessageState.DONE);
		} catch (GroupLinkException | ChannelException e) {
			logger.error("ChannelRequestProvider : error occurs during the operation readGroupAddresses",e);
			response.setState(MessageState.ERROR);
		}
		
		return response;
	}

	// Adds the channel's own individual group address to its channel activation datapoint through
	// the base class's addGroupAddress, using a localization perso context with a last argument of
	// true. A missing channel gives ERROR.
	private Response addChannelActivationPersoGroupAddress(
			Request request, Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if(localizationChannel != null){
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(
					localizationChannel.getProductProfile(), 
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), 
					localizationChannel.getBaseOffset(), 
					localizationChannel.getChannelActivationDatapoint().getDptNumber(), true);
			response = super.addGroupAddress(context, localizationChannel.getIndividualGroupAddress(), mediaType, response);
		}else{
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	// Same flow for the localization mode datapoint, but it also returns ERROR when the channel
	// has no localization mode perso group address, since that address is the one being added.
	private Response addLocalizationModePersoGroupAddress(
			Request request, Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if(localizationChannel != null && localizationChannel.getLocalizationModePersoGroupAddress() != null){
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(
					localizationChannel.getProductProfile(), 
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), 
					localizationChannel.getBaseOffset(), 
					localizationChannel.getLocalizationModeDatapoint().getDptNumber(), true);
			response = super.addGroupAddress(context, localizationChannel.getLocalizationModePersoGroupAddress(), mediaType, response);
		}else{
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	// Adds a fixed group address, built from a constant, to the channel activation datapoint using
	// the service context with a last argument of false; the address is the same for every
	// channel.
	private Response addChannelActivationGroupAddress(
			Request request, Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if(localizationChannel != null){
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressService(
					localizationChannel.getProductProfile(), 
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), 
					localizationChannel.getBaseOffset(), 
					localizationChannel.getChannelActivationDatapoint().getDptNumber(), false);
			response = super.addGroupAddress(context, new GroupAddress(49407), mediaType, response);
		}else{
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	// Counterpart for the localization mode datapoint, with a different fixed group address
	// constant.
	private Response addLocalizationModeGroupAddress(
			Request request, Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if(localizationChannel != null){
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressService(
					localizationChannel.getProductProfile(), 
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), 
					localizationChannel.getBaseOffset(), 
					localizationChannel.getLocalizationModeDatapoint().getDptNumber(), false);
			response = super.addGroupAddress(context, new GroupAddress(49152), mediaType, response);
		}else{
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	// Returns null when the property is absent; a value of another type throws ClassCastException.
	private LocalizationChannel getLocalizationChannel(Request request) {
		Map<String, Object> properties = request.getProperties();
		return (LocalizationChannel) properties.get(ChannelRequestProviderConstants.LOCALIZATION_CHANNEL);
	}

	// Reads a parameter through the parameter service matching the group's media id. The Parameter
	// the service returns, not the one from the request, is put in the response under PARAMETER. A
	// missing address or parameter gives ERROR without a service call.
	private Response readParameter(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties
				.get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS);
		Parameter parameter = (Parameter) properties
				.get(ChannelRequestProviderConstants.PARAMETER);
		if (individualAddress != null && parameter != null) {
			String mediaType = EasyGroupFormatter.getIdOf(
					request.getGroup(), "media");
			try {
				logger.debug("Read Parameter in Provider");
				parameter = getParameterService(mediaType).readParameter(individualAddress,
						parameter);
				createResponseDone(parameter, response);
			} catch (ChannelException e) {
				logger.error("ChannelRequestProvider : error occurs during the operation readParameter",e);
				response.setState(MessageState.ERROR);
			}
		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	// Writes all parameters from the CHANNEL_PARAMETERS map in one service call. They go as
	// ordinary parameters or, when the private flag is set, as private parameters with a default
	// value and a count. A null or empty map, or a missing address, returns ERROR without calling
	// any service.
	private Response writeParameter(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties
				.get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS);
		@SuppressWarnings("unchecked")
		Map<String, Parameter> parameters = (Map<String, Parameter>) properties
				.get(ChannelRequestProviderConstants.CHANNEL_PARAMETERS);
		// The flag is optional and stays false when the property is absent.
		boolean isPrivateParameter = false;
		if(properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER) != null){
			isPrivateParameter = (boolean) properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER);
		}
		ArrayList<Parameter> parameterList = parameters == null ? new ArrayList<Parameter>()
				: new ArrayList<>(parameters.values());
		if (individualAddress == null
				|| CollectionUtils.isNullOrEmpty(parameterList)) {
			response.setState(MessageState.ERROR);
		} else {
			String mediaType = EasyGroupFormatter.getIdOf(
					request.getGroup(), "media");
			try {
				if(isPrivateParameter){
					// Throws ValidationException when the default value or size is missing. That
					// is not a ChannelException, so it passes the catch below and processRequest
					// turns it into ERROR.
					checkPropertiesToWritePrivateParameters(properties);
					byte[] privateParameterDefaultValue = (byte[]) properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER_DEFAULT_VALUE);
					// The size was checked for null just above, so this unboxing cannot throw
					// NullPointerException.
					int count = (int) properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER_SIZE);
					getParameterService(mediaType).writePrivateParameters(individualAddress, 
							privateParameterDefaultValue, 
							count, 
							parameterList);
				}else{
					getParameterService(mediaType).writeParameters(individualAddress,
							parameterList);
				}
				// Passing null marks the response DONE without adding a PARAMETER entry.
				createResponseDone(null, response);
			} catch (ChannelException e) {
				logger.error("ChannelRequestProvider : error occurs during the operation writeParameter",e);
				response.setState(MessageState.ERROR);
			}
		}
		return response;
	}

	// Forwards one raw property write (object index, property id, count, start index and data) to
	// the media's parameter service. Only the individual address is checked; the other values,
	// null included, are passed on as found.
	private Response writeInitParameterFrame(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties
				.get(ChannelRequestProviderConstants.INDIVIDUAL_ADDRESS);
		Integer objectIndex = (Integer) properties
				.get(ChannelRequestProviderConstants.OBJECT_INDEX);
		Integer propertyId = (Integer) properties
				.get(ChannelRequestProviderConstants.PROPERTY_ID);
		Integer count = (Integer) properties
				.get(ChannelRequestProviderConstants.COUNT);
		Integer startIndex = (Integer) properties
				.get(ChannelRequestProviderConstants.START_INDEX);
		byte[] data = (byte[]) properties
				.get(ChannelRequestProviderConstants.DATA);
		String mediaType = EasyGroupFormatter.getIdOf(
				request.getGroup(), "media");
		
		if (individualAddress == null) {
			response.setState(MessageState.ERROR);
			return response;
		} 
		try {
			getParameterService(mediaType).writeParameter(individualAddress,
					objectIndex, propertyId, count, startIndex, data);
			response.setState(MessageState.DONE);
		} catch (ChannelException e) {
			logger.error("ChannelRequestProvider : error occurs during the operation writeInitParameterFrame",e);
			response.setState(MessageState.ERROR);
		}
		
		return response;
	}

	// Both the private default value and its size are required; if either is missing, the private
	// write is aborted before any service call.
	private void checkPropertiesToWritePrivateParameters(
			Map<String, Object> properties) {
		if(properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER_DEFAULT_VALUE) == null 
				|| properties.get(ChannelRequestProviderConstants.PRIVATE_PARAMETER_SIZE) == null ){
			throw new ValidationException("sec private parameters","the default value of the prviate parameters or the count of the privates parameters is null");
		}
	}

	// Shared by readParameter and writeParameter: it stores the parameter only when one is given,
	// then sets DONE.
	private void createResponseDone(Parameter parameter, Response response) {
		if(parameter != null){
			response.getProperties().put(ChannelRequestProviderConstants.PARAMETER,
					parameter);
		}
		response.setState(MessageState.DONE);
	}

	// Builds a new list on each call holding a single step: a DuplicateOptimizer over the
	// supported request types, with keys from ChannelRequestKeyFactory.
	protected List<OptimizationStep> getOptimizationSteps() {
		List<OptimizationStep> optimizationSteps = new ArrayList<OptimizationStep>();
		optimizationSteps
				.add(new DuplicateOptimizer(getSupportedRequests(),
						new ChannelRequestKeyFactory()));
		return optimizationSteps;
	}

	// Returns the first bound service whose media property equals the media id. If none matches,
	// it throws ChannelException, which each caller maps to an ERROR response.
	private ParameterService getParameterService(String mediaType)
			throws ChannelException {
		for (ParameterService parameterService : parameterServices) {
			if (mediaType.equals(parameterService.getMediaProperty())) {
				return parameterService;
			}
		}
		throw new ChannelException("parameter service is null",ChannelExceptionCode.REQUEST_ERROR);
		
	}

	/**
	 * @param labelService
	 *            the labelService to set
	 */
	protected void bindLabelService(LabelService labelService) {
		this.labelService = labelService;
	}

	/**
	 * @param service
	 *            the labelService to unset
	 */
	protected void unbindLabelService(LabelService service) {
		// The identity check keeps a newer service bound when the unbind of an older one arrives
		// after the new bind.
		if (this.labelService == service) {
			this.labelService = null;
		}
	}
	
	/**
	 * @param channelDao
	 *            the channelDao to set
	 */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	/**
	 * @param dao
	 *            the channelDao to unset
	 */
	protected void unbindChannelDao(ChannelDAO dao) {
		// Same identity check as for the label service, so a late unbind of an old DAO does not
		// clear a newer one.
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}
	
}
