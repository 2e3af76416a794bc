/*
 * Routes localization requests from the request/response framework to the bound
 * LocalizationService instances. processRequest checks the request type against the component's
 * supportedRequests property and builds a response marked DONE that copies a few request
 * properties. It then runs the matching action, and a LocalizationException turns the response to
 * ERROR. Mode-wide actions loop over every service whose profile (SEC or FEC) has at least one
 * product in the project. Item actions resolve a product or channel by id and use the one service
 * whose profile and media match it. Item actions and removeLocalizationItems return early unless
 * the LocalizationManager reports localization mode active.
 */
package com.welvera.easy.services.localization.request;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getSupportedRequests reads these names back at runtime, so a new case in processRequest also
 * needs its name here, or validateRequest rejects the request before the switch is reached.
 */
@Service
@Component(immediate = true)
@Property(name = "supportedRequests", value = {
		"startLocalizationMode",
		"stopLocalizationMode",
		"addLocalizationItem",
		"removeLocalizationItem",
		"removeLocalizationItems",
		"refreshLocalizationMode",
		"removePhysicalEffectFromItems"
})
public class LocalizationRequestProvider implements RequestProvider {
	
	// Prefixes for debug logs; the offending value is appended right after the colon.
	private static final String UNKNOWN_ITEM_TYPE_MESSAGE = "unknown item type :";
	private static final String UNKNOWN_ITEM_EFFECT_MESSAGE = "unknown item effect :";
	private static final String UNKNOWN_PRODUCT_PROFILE = "unknown product profile :";
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	// Used to resolve product items by id, and also queried by getFilteredLocalizationServices on
	// every lookup to test whether SEC or FEC products exist.
	@Reference
	ProductDAO productDAO;
	
	@Reference
	ChannelDAO channelDao;
	
	@Reference
	LocalizationManager localizationManager;
	
	// Set only in activate; getSupportedRequests reads its properties, so every processRequest
	// call depends on activation having happened first.
	protected ComponentContext componentContext;
	
	// Filled at runtime through bind/unbind. A copy-on-write set, so requests can iterate it while
	// services are bound or unbound.
	@Reference(
			cardinality = ReferenceCardinality.MANDATORY_MULTIPLE, bind = "bind", unbind = "unbind",
			referenceInterface = LocalizationService.class, policy = ReferencePolicy.DYNAMIC
	)
	private Set<LocalizationService> localizationServices = new CopyOnWriteArraySet<>();
	
	// The null check only guards the log argument; the service is added as given, and a set
	// ignores a service bound twice.
	protected void bind(LocalizationService localizationService) {
		logger.debug("A new Localization service has been bound for product of {} profile",
				localizationService == null ? null : localizationService.getProductProfileProperty());
		localizationServices.add(localizationService);
	}
	
	// Removing the service here makes later requests stop routing to it; removing a service that
	// is not in the set changes nothing.
	protected void unbind(LocalizationService localizationService) {
		logger.debug("A new Localization service has been unbound for product of {} profile",
				localizationService == null ? null : localizationService.getProductProfileProperty());
		localizationServices.remove(localizationService);
	}
	
	@Activate
	public void activate(ComponentContext componentContext) {
		this.componentContext = componentContext;
	}
	
	// Converts the component property to an array on each call, so validateRequest rereads the
	// configured names for every request.
	@Override
	public List<String> getSupportedRequests() {
		String[] supportedRequests = PropertiesUtils.toStringArray(
				componentContext.getProperties().get("supportedRequests")
		);
		return Arrays.asList(supportedRequests);
	}
	
	// Requests are neither merged nor reordered; the same collection is returned.
	@Override
	public Collection<Request> optimize(Collection<Request> requests) {
		return requests;
	}
	
	// validateRequest throws before any response exists, and that exception is not caught here.
	// The response is marked DONE before the action runs, so an action that returns early because
	// localization mode is off still reports DONE. Only LocalizationException is turned into
	// ERROR; any other exception propagates to the caller.
	@Override
	public Response processRequest(Request request) throws RequestResponseException {
		validateRequest(request);
		Response response = new Response(request);
		updateResponseProperties(request, response);
		
		try {
			switch (request.getType()) {
				case "startLocalizationMode":
					startLocalizationMode();
					break;
				case "refreshLocalizationMode":
					refreshLocalizationMode();
					break;
				case "stopLocalizationMode":
					stopLocalizationMode();
					break;
				case "addLocalizationItem":
					startEffectItem(request, response);
					break;
				case "removeLocalizationItem":
					stopEffectItem(request, response);
					break;
				case "removeLocalizationItems":
					removeItems();
					break;
				case "removePhysicalEffectFromItems":
					changeEffectOfItem(request, response);
					break;
				// Reached only if supportedRequests lists a name with no case here; the response
				// then reports ERROR instead of DONE.
				default:
					response.setState(MessageState.ERROR);
					logger.debug("LocalizationRequestProvider: Unknown type of request " + request.getType());
					break;
			}
		} catch (LocalizationException localizationException) {
			response.setState(MessageState.ERROR);
			logger.error("Error while processing request", localizationException);
		}
		
		return response;
	}
	
	// DONE is the default state; processRequest overwrites it with ERROR when the action fails.
	private void updateResponseProperties(Request request, Response response) {
		response.putProperty("action", request.getType());
		if (request.getProperty("manualLoc") != null) {
			response.putProperty("manualLoc", request.getProperty("manualLoc"));
		}
		if (request.getProperty("clientKey") != null) {
			response.putProperty("clientKey", request.getProperty("clientKey"));
		}
		response.setState(MessageState.DONE);
	}
	
	// The item is put on the response before the null check, so a BAD_REQUEST failure still
	// returns whatever was sent. A value that is not a LocalizationItem fails the cast with
	// ClassCastException, which processRequest does not catch.
	private LocalizationItem getItemFromRequest(Request request, Response response) throws LocalizationException {
		LocalizationItem item = (LocalizationItem) request.getProperties().get("item");
		response.putProperty("item", item);
		if (item == null || item.getItemType() == null) {
			throw new LocalizationException("item is null or of null type", LocalizationExceptionCode.BAD_REQUEST);
		}
		return item;
	}
	
	// Returns the first filtered service whose profile and media are both identical to the
	// arguments. Example: a channel with FEC profile and TP media needs a bound FEC/TP service and
	// at least one FEC product in the project; otherwise BAD_REQUEST is thrown.
	private LocalizationService getService(ProductProfile profile, MediaType mediaType) throws LocalizationException {
		for (LocalizationService localizationService : getFilteredLocalizationServices()) {
			ProductProfile productProfile = localizationService.getProductProfileProperty();
			MediaType mediaProperty = localizationService.getMediaProperty();
			if (productProfile == profile && mediaType == mediaProperty) {
				return localizationService;
			}
		}
		throw new LocalizationException("Localization service is null", LocalizationExceptionCode.BAD_REQUEST);
	}
	
	// ValidationException is unchecked, since neither this method nor processRequest declares it,
	// so callers get it outside the response state.
	private void validateRequest(Request request) {
		if (request == null) {
			throw new ValidationException(RequestResponseExceptionCode.NO_REQUEST.toString(), "The request is null");
		} else if (!getSupportedRequests().contains(request.getType())) {
			throw new ValidationException(
					RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED.toString(),
					"The request " + request.getType() + " is not supported by this provider"
			);
		}
	}
	
	/**
	 * @return true if this EasyKNX project contains SEC products
	 */
	private boolean hasSecProducts() {
		// Runs a DAO query on every call; getFilteredLocalizationServices calls this once per
		// bound SEC service.
		ProductFilterBuilder productFilterBuilder = (new ProductFilterBuilder()).withProductProfile(ProductProfile.SEC);
		List<Product> products = productDAO.find(productFilterBuilder.build());
		return !CollectionUtils.isNullOrEmpty(products);
	}
	
	/**
	 * @return true if this EasyKNX project contains FEC products
	 */
	private boolean hasFecProducts() {
		// Same query as hasSecProducts but for FEC; it runs once per bound FEC service on every
		// filtering pass.
		ProductFilterBuilder productFilterBuilder = (new ProductFilterBuilder()).withProductProfile(ProductProfile.FEC);
		List<Product> products = productDAO.find(productFilterBuilder.build());
		return !CollectionUtils.isNullOrEmpty(products);
	}
	
	/**
	 * @return list of LocalizationService that must be used depending on the product profiles in the project.
	 * e.g. if the project only contains FEC products then only the FEC localization service will be used
	 */
	private List<LocalizationService> getFilteredLocalizationServices() {
		// A fresh list is built on each call, so services bound or products added since the last
		// request are taken into account. Example: with SEC/TP and FEC/TP services bound and only
		// FEC products in the project, the list holds the FEC/TP service alone. Services with any
		// other profile are logged and dropped.
		List<LocalizationService> filteredLocalizationServices = new ArrayList<>();
		for (LocalizationService localizationService : localizationServices) {
			switch (localizationService.getProductProfileProperty()) {
				case SEC:
					if (hasSecProducts()) {
						filteredLocalizationServices.add(localizationService);
					}
					break;
				case FEC:
					if (hasFecProducts()) {
						filteredLocalizationServices.add(localizationService);
					}
					break;
				default:
					logger.debug(UNKNOWN_PRODUCT_PROFILE + localizationService.getProductProfileProperty());
					break;
			}
		}
		return filteredLocalizationServices;
	}
	
	/**
	 * Stops both the physical and the visual effects on every localization service in use.<br>
	 * Does nothing if the localization mode is not activated.
	 */
	private void removeItems() throws LocalizationException {
		if (!localizationManager.isLocalizationModeActivated()) {
			return;
		}
		// Works at the service level, not per item, so every effect the service is running is
		// stopped.
		for (LocalizationService localizationService : getFilteredLocalizationServices()) {
			// The flag selects the effect: true is physical and false is visual, as the
			// PHYSICAL_EFFECT and VISUAL_EFFECT cases further down show.
			localizationService.stopEffect(true);
			localizationService.stopEffect(false);
		}
	}
	
	/**
	 * Changes the physical effect of an item.<br>
	 * Switches a TP product or channel to BOTH_EFFECT or VISUAL_EFFECT and stores the new effect on the item.<br>
	 * Does nothing if the localization mode is not activated.
	 *
	 * @param request  Request from the web service, with information about item to change.
	 * @param response Response back to the web service, with information about item which was treated.
	 * @throws LocalizationException if the item is invalid or no localization service matches it
	 */
	private void changeEffectOfItem(Request request, Response response) throws LocalizationException {
		if (!this.localizationManager.isLocalizationModeActivated()) {
			return;
		}
		
		LocalizationItem item = this.getItemFromRequest(request, response);
		// The requested effect is echoed on the response even when the item ends up skipped
		// because it is not on TP media.
		LocalizationEffectsEnum newEffect = (LocalizationEffectsEnum) request.getProperties().get(("effect"));
		response.putProperty("effect", newEffect);
		
		switch (item.getItemType()) {
			case PRODUCT:
				Product product = this.productDAO.findById(item.getItemId());
				if (product == null) {
					throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
				}
				// Only TP items are changed. For other media the stored effect stays as it was and
				// the response still reports DONE. setEffect runs only after the service call
				// returns, so a failed getService leaves the item's effect unchanged.
				if (product.getMedia().equals(MediaType.TP)) {
					this.changeEffectOnProduct(product, newEffect);
					item.setEffect(newEffect);
				}
				break;
			
			case CHANNEL:
				Channel channel = this.channelDao.getChannel(item.getItemId());
				if (channel == null) {
					throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
				}
				if (channel.getMediaType().equals(MediaType.TP)) {
					this.changeEffectOnChannel(channel, newEffect);
					item.setEffect(newEffect);
				}
				break;
			
			default:
				logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
				break;
		}
	}
	
	// Only the physical half is touched: BOTH_EFFECT starts physical and VISUAL_EFFECT stops
	// physical, while the visual effect is left as it is. Any other value, including
	// PHYSICAL_EFFECT, is only logged.
	private void changeEffectOnChannel(Channel channel, LocalizationEffectsEnum newEffect)
			throws LocalizationException {
		LocalizationService localizationService = this.getService(channel.getProductProfile(), channel.getMediaType());
		switch (newEffect) {
			case BOTH_EFFECT:
				localizationService.startEffect(channel, true);
				break;
			case VISUAL_EFFECT:
				localizationService.stopEffect(channel, true);
				break;
			default:
				logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + newEffect);
				break;
		}
	}
	
	// Product counterpart of changeEffectOnChannel; the service is chosen from the product's
	// profile and media rather than the channel's.
	private void changeEffectOnProduct(Product product, LocalizationEffectsEnum newEffect)
			throws LocalizationException {
		LocalizationService localizationService = this.getService(product.getProfile(), product.getMedia());
		switch (newEffect) {
			case BOTH_EFFECT:
				localizationService.startEffect(product, true);
				break;
			case VISUAL_EFFECT:
				localizationService.stopEffect(product, true);
				break;
			default:
				logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + newEffect);
				break;
		}
	}
	
	// An id that finds nothing reaches the helper as null, and the helper raises BAD_REQUEST for
	// it.
	private void startEffectItem(Request request, Response response) throws LocalizationException {
		if (!localizationManager.isLocalizationModeActivated()) {
			return;
		}
		LocalizationItem item = getItemFromRequest(request, response);
		switch (item.getItemType()) {
			case PRODUCT:
				Product p = productDAO.findById(item.getItemId());
				startEffectOnProduct(item, p);
				break;
			case CHANNEL:
				Channel c = channelDao.getChannel(item.getItemId());
				startEffectOnChannel(item, c);
				break;
			default:
				logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
				break;
		}
	}
	
	// The service is resolved before the effect is read, so a missing service fails with
	// BAD_REQUEST even if the effect value is unknown.
	private void startEffectOnChannel(LocalizationItem item, Channel c) throws LocalizationException {
		if (c == null) {
			throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
		} else {
			LocalizationService localizationService = getService(c.getProductProfile(), c.getMediaType());
			switch (item.getEffect()) {
				// Physical is started before visual; if the first call throws, the visual effect
				// is not started.
				case BOTH_EFFECT:
					localizationService.startEffect(c, true);
					localizationService.startEffect(c, false);
					break;
				case VISUAL_EFFECT:
					localizationService.startEffect(c, false);
					break;
				case PHYSICAL_EFFECT:
					localizationService.startEffect(c, true);
					break;
				default:
					logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
					break;
			}
		}
	}
	
	// Mirrors startEffectOnChannel, resolving the service from the product's profile and media.
	private void startEffectOnProduct(LocalizationItem item, Product p) throws LocalizationException {
		if (p == null) {
			throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
		} else {
			LocalizationService localizationService = getService(p.getProfile(), p.getMedia());
			switch (item.getEffect()) {
				case BOTH_EFFECT:
					localizationService.startEffect(p, true);
					localizationService.startEffect(p, false);
					break;
				case VISUAL_EFFECT:
					localizationService.startEffect(p, false);
					break;
				case PHYSICAL_EFFECT:
					localizationService.startEffect(p, true);
					break;
				default:
					logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
					break;
			}
		}
	}
	
	// Which effects are stopped depends on the effect carried by the request's item. A request
	// saying VISUAL_EFFECT for an item started with BOTH_EFFECT stops only the visual part.
	private void stopEffectItem(Request request, Response response) throws LocalizationException {
		if (!localizationManager.isLocalizationModeActivated()) {
			return;
		}
		LocalizationItem item = getItemFromRequest(request, response);
		switch (item.getItemType()) {
			case PRODUCT:
				Product p = productDAO.findById(item.getItemId());
				stopEffectOnProduct(item, p);
				break;
			case CHANNEL:
				Channel c = channelDao.getChannel(item.getItemId());
				stopEffectOnChannel(item, c);
				break;
			default:
				logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
				break;
		}
	}
	
	// Same mapping as startEffectOnChannel with stop calls; BOTH_EFFECT stops physical first, then
	// visual.
	private void stopEffectOnChannel(LocalizationItem item, Channel c) throws LocalizationException {
		if (c == null) {
			throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
		} else {
			LocalizationService localizationService = getService(c.getProductProfile(), c.getMediaType());
			switch (item.getEffect()) {
				case BOTH_EFFECT:
					localizationService.stopEffect(c, true);
					localizationService.stopEffect(c, false);
					break;
				case VISUAL_EFFECT:
					localizationService.stopEffect(c, false);
					break;
				case PHYSICAL_EFFECT:
					localizationService.stopEffect(c, true);
					break;
				default:
					logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
					break;
			}
		}
	}
	
	// Product counterpart of stopEffectOnChannel with the same effect-to-flag mapping.
	private void stopEffectOnProduct(LocalizationItem item, Product p) throws LocalizationException {
		if (p == null) {
			throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
		} else {
			LocalizationService localizationService = getService(p.getProfile(), p.getMedia());
			switch (item.getEffect()) {
				case BOTH_EFFECT:
					localizationService.stopEffect(p, true);
					localizationService.stopEffect(p, false);
					break;
				case VISUAL_EFFECT:
					localizationService.stopEffect(p, false);
					break;
				case PHYSICAL_EFFECT:
					localizationService.stopEffect(p, true);
					break;
				default:
					logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
					break;
			}
		}
	}
	
	// Unlike the item actions, the mode-wide actions do not check isLocalizationModeActivated. An
	// exception from one service ends the loop, so services later in the list are not called.
	private void stopLocalizationMode() throws LocalizationException {
		for (LocalizationService localizationService : getFilteredLocalizationServices()) {
			localizationService.stopLocalizationMode();
		}
	}
	
	// Starts the mode on each service in use; the filtering keeps out profiles with no products in
	// the project.
	private void startLocalizationMode() throws LocalizationException {
		for (LocalizationService localizationService : getFilteredLocalizationServices()) {
			localizationService.startLocalizationMode();
		}
	}
	
	// Same loop as startLocalizationMode, calling refreshLocalizationMode on each service in use.
	private void refreshLocalizationMode() throws LocalizationException {
		for (LocalizationService localizationService : getFilteredLocalizationServices()) {
			localizationService.refreshLocalizationMode();
		}
	}
	
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}
	
	// The field is cleared only when the instance being removed is the current one, so a
	// replacement bound before the old instance's unbind is kept.
	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}
	
	// Bound by the framework for the channelDao reference; it replaces any previous DAO.
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}
	
	// Same identity check as unbindProductDAO, applied to the channel DAO.
	protected void unbindChannelDao(ChannelDAO dao) {
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}
	
	protected void bindLocalizationManager(LocalizationManager localizationManager) {
		this.localizationManager = localizationManager;
	}
	
	// Same identity check as unbindProductDAO; item actions read this manager first on every call.
	protected void unbindLocalizationManager(LocalizationManager manager) {
		if (this.localizationManager == manager) {
			this.localizationManager = null;
		}
	}
	
}
