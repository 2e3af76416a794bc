/*
 * Base Declarative Services component for request providers: it wraps request execution in product
 * configuration mode and routes group address work to link services. SCR injects the event admin,
 * product DAO, configuration mode service and a dynamic set of link services, and activate stores
 * the component context that getSupportedRequests reads. optimize runs the subclass's optimization
 * steps in order and posts a DELETED event for each request they drop. Around a request,
 * preRequestCallBack and postRequestCallback enter and leave configuration mode on the product
 * named in the request group, and addGroupAddress picks a link service by media and product
 * profile and records the outcome on the response.
 */
package com.welvera.easy.common;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.link.LinkService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.easy.services.product.ConfigurationModeService;
import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.exception.ExceptionCode;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AbstractRequestProvider.
 */
@Component
public abstract class AbstractRequestProvider implements RequestProvider {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected ComponentContext componentContext;
	protected BundleContext bundleContext;
	@Reference
	protected EventAdmin eventAdmin;
	@Reference
	protected ProductDAO productDAO;
	@Reference
	private ConfigurationModeService configurationModeService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = LinkService.class, policy = ReferencePolicy.DYNAMIC)
	private Set<LinkService> linkServices = new CopyOnWriteArraySet<>();

	protected void bind(final LinkService linkService) {
		// The null check only guards the log message.
		logger.debug("A new link service has been bound for product of media {} ",
				linkService == null ? null : linkService.getMediaProperty());
		linkServices.add(linkService);
	}

	protected void unbind(final LinkService linkService) {
		logger.debug("A new link service has been unbound for product of media {}",
				linkService == null ? null : linkService.getMediaProperty());
		linkServices.remove(linkService);
	}

	/**
	 * Activate.
	 * 
	 * @param componentContext
	 *            the component context
	 */
	@Activate
	protected void activate(final ComponentContext componentContext) {
		this.componentContext = componentContext;
		// getSupportedRequests reads from this context, so it works only after activation.
		bundleContext = componentContext.getBundleContext();
	}

	public List<String> getSupportedRequests() {
		// The supportedRequests component property becomes a string array; Arrays.asList wraps it
		// in a fixed-size list, so callers cannot add or remove entries.
		final String[] supportedRequests = PropertiesUtils.toStringArray(componentContext.getProperties().get(
				"supportedRequests"));
		return Arrays.asList(supportedRequests);
	}

	public Collection<Request> optimize(Collection<Request> requests) {
		final List<OptimizationStep> optimizationSteps = getOptimizationSteps();
		// With no steps the caller's collection is returned unchanged and no events are posted.
		if (CollectionUtils.isNullOrEmpty(optimizationSteps)) {
			return requests;
		}
		// The input is copied before the steps run, because a step may return a new collection or
		// change the one it receives.
		final List<Request> origRequests = new ArrayList<>(requests);

		for (final OptimizationStep step : optimizationSteps) {
			// Steps are chained, each one receiving the previous step's output.
			requests = step.optimize(requests);
		}
		final Map<String, Object> attributesMap = new HashMap<String, Object>();
		// notify the deletion of every request dropped by the optimization
		origRequests.removeAll(requests);
		for (final Request req : origRequests) {
			// The same map is reused, with its id entry replaced for each dropped request before
			// posting.
			attributesMap.put("id", req.getId());
			// postEvent is asynchronous, so listeners may receive these events after optimize has
			// returned.
			this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/DELETED", attributesMap));
		}
		return requests;
	}

	/**
	 * performe some operations on the request before proceeding the execution.
	 * 
	 * @param request
	 * @throws RequestResponseException
	 */
	protected void preRequestCallBack(final Request request) throws RequestResponseException {
		final Product product = getProduct(request);
		// Nothing happens when the group carries no product id or the request opts out of
		// configuration mode.
		if ((product != null) && !request.isSkipConfigurationMode()) {
			try {
				// The second argument is true only for the five request types listed in
				// nestRequestInLocalization.
				configurationModeService.beginConfigurationMode(product, nestRequestInLocalization(request));
			} catch (final ProductException e) {
				ExceptionCode code = RequestResponseExceptionCode.SERVICE_ERROR;
				// A bad-state product keeps its specific code so callers can tell it apart; any
				// other ProductException becomes SERVICE_ERROR.
				if (ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR.equals(e.getExceptionCode())) {
					code = ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR;
				}
				throw new RequestResponseException("failed to do callback before processing the request "
						+ request.getId(), e, code);
			}
		}
	}

	private boolean nestRequestInLocalization(final Request request) {
		// Exact, case-sensitive match on the request type string.
		final List<String> acceptedRequestTypes = Arrays.asList("writeParameter", "addGroupAddress",
				"addGroupAddressSupervision", "removeGroupAddress", "removeGroupAddressSupervision");
		return acceptedRequestTypes.contains(request.getType());
	}

	protected Response addGroupAddress(final LinkServiceContext context, final GroupAddress groupAddress,
			final String mediaType, final Response response) {
		try {
			// When no matching service is bound, getLinkService throws ChannelException, which is
			// caught below like a link failure.
			getLinkService(mediaType, context.getProductProfile()).addGroupAddress(context, groupAddress);
			// The passed response is changed in place and returned: DONE on success, ERROR on
			// failure.
			response.setState(MessageState.DONE);

		} catch (GroupLinkException | ChannelException e) {
			logger.error("AbstractRequestProvider : error occurs during the operation treatLink", e);
			response.setState(MessageState.ERROR);
			if (e.getExceptionCode() instanceof GroupLinkExceptionCode) {
				GroupLinkExceptionCode groupLinkExceptionCode = (GroupLinkExceptionCode) e.getExceptionCode();
				// When the group link code carries an underlying cause code, it is exposed to the
				// caller under the errorSource property.
				if (groupLinkExceptionCode.getCauseExceptionCode() != null) {
					response.getProperties().put("errorSource", groupLinkExceptionCode.getCauseExceptionCode());
				}
			}
		}
		return response;
	}

	/**
	 * Gets the optimization steps.
	 * 
	 * @return the optimization steps
	 */
	protected abstract List<OptimizationStep> getOptimizationSteps();

	/**
	 * performe some operations on the request before returning the result to the caller.
	 * 
	 * @param request
	 * @throws RequestResponseException
	 */
	protected void postRequestCallback(final Request request) throws RequestResponseException {
		final Product product = getProduct(request);
		// Uses the same condition as preRequestCallBack, so ending configuration mode mirrors
		// beginning it.
		if ((product != null) && !request.isSkipConfigurationMode()) {
			try {
				configurationModeService.endConfigurationMode(product, nestRequestInLocalization(request));
			} catch (final ProductException e) {
				// Unlike the pre-request callback, every failure maps to SERVICE_ERROR, and the
				// message carries the product id.
				throw new RequestResponseException("failed to do callback after processing the request "
						+ product.getId(), e, RequestResponseExceptionCode.SERVICE_ERROR);
			}
		}
	}

	/**
	 * Gets the product.
	 * 
	 * @param request
	 *            the request
	 * @return the product
	 */
	private Product getProduct(final Request request) {
		// The product id comes from the product segment of the request group; null means the
		// request targets no product.
		final String stringId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
		if (stringId == null) {
			return null;
		}
		// An id that is not numeric throws NumberFormatException.
		final long productId = Long.valueOf(stringId);
		return productDAO.findById(productId);
	}

	/**
	 * Returns the first service matching both media and product profile; if several match, bind
	 * order decides.
	 */
	protected LinkService getLinkService(String mediaType, ProductProfile productProfile) throws ChannelException {
		for (LinkService linkService : linkServices) {
			// mediaType must be non-null; both properties are compared with equals.
			if (mediaType.equals(linkService.getMediaProperty())
					&& productProfile.equals(linkService.getProductProfileProperty())) {
				return linkService;
			}
		}
		// Thrown with REQUEST_ERROR when no bound service matches both properties.
		throw new ChannelException("link service is null", ChannelExceptionCode.REQUEST_ERROR);
	}

	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		// Cleared only when the departing instance is the current one, so a replacement bound
		// before the old one is unbound is kept.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindProductDAO(final ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(final ProductDAO productDAO) {
		// Same identity check as unbindEventAdmin.
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindConfigurationModeService(final ConfigurationModeService configurationModeService) {
		this.configurationModeService = configurationModeService;
	}

	protected void unbindConfigurationModeService(final ConfigurationModeService configurationModeService) {
		// Same identity check as unbindEventAdmin.
		if (this.configurationModeService == configurationModeService) {
			this.configurationModeService = null;
		}
	}

}
