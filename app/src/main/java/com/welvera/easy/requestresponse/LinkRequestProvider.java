/*
 * Executes add and remove group address link requests, such as those built by LinkRequestFactory.
 * processRequest validates the request and runs the inherited pre-request callback. It then
 * rebuilds the individual address, profile, offsets, data point and group address from the request
 * properties into a LinkServiceContext. That context goes to the link service chosen by media type
 * and profile. Add types go through the inherited addGroupAddress and remove types through the
 * local removeGroupAddress, and the response state reports the outcome.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.requestresponse.optimize.LinkRequestKeyFactory;
import com.welvera.easy.requestresponse.optimize.OppositeLinkOperationsOptimizer;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.utils.exception.EntityException;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Service
@Component
@Property(name = "supportedRequests", value = { "addGroupAddress", "removeGroupAddress",
		"addGroupAddressSupervision", "removeGroupAddressSupervision", "addGroupAddressLocalization", "removeGroupAddressDefaultLink" })
public class LinkRequestProvider extends AbstractRequestProvider {

	@Override
	@Activate
	protected void activate(ComponentContext ctxt) {
		super.activate(ctxt);
	}

	protected List<OptimizationStep> getOptimizationSteps() {
		List<OptimizationStep> optimizationSteps = new ArrayList<>();
		// Two steps are listed in this order, opposite link operations first and then duplicates,
		// each given its own LinkRequestKeyFactory.
		optimizationSteps.add(new OppositeLinkOperationsOptimizer(getSupportedRequests(), new LinkRequestKeyFactory()));
		optimizationSteps.add(new DuplicateOptimizer(getSupportedRequests(), new LinkRequestKeyFactory()));
		return optimizationSteps;
	}

	@SuppressWarnings("unchecked")
	public Response processRequest(Request request) throws RequestResponseException {
		// A new validator is built on every call from the supported request types; if validate
		// throws, preRequestCallBack and postRequestCallback are both skipped for that request.
		LinkRequestValidator linkRequestValidator = new LinkRequestValidator(getSupportedRequests());
		linkRequestValidator.validate(request);

		super.preRequestCallBack(request);

		Response response = new Response(request);
		Map<String, Object> properties = request.getProperties();
		// Only presence is checked here. productProfile, baseOffset and objectIndex are unboxed
		// below unchecked, so a missing value throws NullPointerException. isOutputDataPoint is
		// unset when the channel has no data point for the catalog id, and counts as false.
		validateProperties(properties);
		IndividualAddress individualAddress = new IndividualAddress((String) properties.get("individualAddress"));
		ProductProfile productProfile = ProductProfile.getEnum((int) properties.get("productProfile"));
		int baseOffset = (int) properties.get("baseOffset");
		int dptNumber = (int) properties.get("datapoint");
		int objectIndex = (int) properties.get("objectIndex");
		boolean transmit = Boolean.TRUE.equals(properties.get("isOutputDataPoint"));
		String groupAddressStr = (String) properties.get("groupAddress");
		GroupAddress groupAddress;
		// String.matches needs the whole value to fit the pattern, so for example
		// 0123456789AB:00FF builds an ExtendedGroupAddress, while 1/2/3 falls through to a plain
		// GroupAddress.
		if (groupAddressStr.matches("([0-9|A-F]{12}):([0-9|A-F]{4})")) {
			groupAddress = new ExtendedGroupAddress(groupAddressStr);
		} else {
			groupAddress = new GroupAddress(groupAddressStr);
		}

		// The media type is read from the request group name, which LinkRequestFactory composed
		// from media type, product id and channel id, rather than from the mediaType property.
		String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
		LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressService(productProfile,
				individualAddress, objectIndex, baseOffset, dptNumber, transmit);
		
		switch (request.getType()) {
		case "addGroupAddress":
		case "addGroupAddressSupervision":
		case "addGroupAddressLocalization":
			// All three add types share the inherited addGroupAddress; the supervision and
			// localization variants differ only in request type and in the queue settings the
			// factory gave them.
			response = super.addGroupAddress(context, groupAddress, mediaType, response);
			break;
		case "removeGroupAddress":
		case "removeGroupAddressSupervision":
		case "removeGroupAddressDefaultLink":
			response = removeGroupAddress(context, groupAddress, mediaType, response);
			break;
		default:
			logger.error("LinkRequestProvider : no type found to do the operation " + request.getType());
			response.setState(MessageState.ERROR);
			break;
		}

		// Runs only if nothing above threw; remove failures are caught inside removeGroupAddress
		// and turned into ERROR, so they do not skip this callback.
		super.postRequestCallback(request);

		return response;
	}

	// Checks only presence, in this order, for the four keys that LinkRequestValidator also types;
	// the first missing one throws a ValidationException naming that key.
	private void validateProperties(Map<String, Object> properties) {
		if (properties.get("datapoint") == null) {
			throw new ValidationException("datapoint", "datapoint number is null");
		}

		if (properties.get("groupAddress") == null) {
			throw new ValidationException("groupAddress", "groupaddress is null");
		}

		if (properties.get("individualAddress") == null) {
			throw new ValidationException("individualAddress", "individualaddress is null");
		}

		if (properties.get("datapointCatalogId") == null) {
			throw new ValidationException("datapointCatalogId", "datapoint catalogID is null");
		}

	}

	private Response removeGroupAddress(LinkServiceContext context, GroupAddress groupAddress, String mediaType,
			Response response) {
		try {
			// The link service is looked up on each call from media type and profile; on success
			// the response carries the data point number under datapoint.
			super.getLinkService(mediaType, context.getProductProfile()).removeGroupAddress(context, groupAddress);
			response.getProperties().put("datapoint", context.getDptNumber());
			response.setState(MessageState.DONE);
		} catch (GroupLinkException | ChannelException e) {
			logger.error("LinkRequestProvider : error occurs during the operation removeGroupAddress", e);
			// The cast requires the exception code of either caught type to be a
			// GroupLinkExceptionCode, otherwise a ClassCastException escapes; a present cause code
			// is passed back to the caller as errorSource.
			GroupLinkExceptionCode groupLinkExceptionCode = (GroupLinkExceptionCode) e.getExceptionCode();
			if (groupLinkExceptionCode.getCauseExceptionCode() != null) {
				response.getProperties().put("errorSource", groupLinkExceptionCode.getCauseExceptionCode());
			}
			response.setState(MessageState.ERROR);
		}
		return response;
	}

}
