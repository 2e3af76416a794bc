/*
 * Keeps KNX products in localization mode while a begin/end action is in progress. doBeginAction
 * sends the start-localization request through the bound LocalizationService to a group address
 * derived from the product's individual address. It also stores one EndActionTimerListener per
 * product in currentProductsMap. addEndActionTimerListener registers that listener on the shared
 * Timer with timerRefreshTime, and a later doBeginAction for the same product removes it from the
 * Timer again. Both calls do nothing while the LocalizationManager reports localization mode as
 * globally active. addAddressForIndividualLocalizationMode writes the same kind of derived address
 * to the device through the LinkService, then to the stored channel configuration.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.link.LinkService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.product.NestRequestsService;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.zalnoren.util.timer.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
// The parameter "productLocalizationTimerRefreshTime" determines the time used by the
// timer to end the localization mode
@Property(label = "product Localization timer", description = "the refresh time to nest localization", name = "productLocalizationTimerRefreshTime", longValue = 3000L)
public class NestInsideLocalizationServiceImpl implements NestRequestsService {

    /**
     * Optional dynamic reference filtered to the SEC profile on TP media, so it can be null or
     * replaced while the component runs; callers copy it into a local before checking and using
     * it.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, bind = "bind", unbind = "unbind", referenceInterface = LocalizationService.class, policy = ReferencePolicy.DYNAMIC, target = "(&(Profile=SEC)(propertyMedia=TP))")
    private LocalizationService localizationService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, bind = "bindLink", unbind = "unbindLink", referenceInterface = LinkService.class, policy = ReferencePolicy.DYNAMIC, target = "(&(propertyProfile=SEC)(propertyMedia=TP))")
    private LinkService linkService;

    @Reference
    Timer timer;

    @Reference
    LocalizationManager localizationManager;

    @Reference
    private ChannelDAO channelDAO;
    /**
     * Passed to the timer each time an end-action listener is registered; activate overwrites it
     * on activation and on every configuration change.
     */
    private long timerRefreshTime = 3000;
    /**
     * At most one listener per product, created by the first doBeginAction for it; the listener's
     * id is the key used both to add it to the Timer and to remove it.
     */
    private final Map<Product, EndActionTimerListener> currentProductsMap = new HashMap<Product, EndActionTimerListener>();

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Activate
    @Modified
    protected void activate(Map<String, Object> props) {
        // update timerRefreshTime from properties
        timerRefreshTime = ((Long) props.get("productLocalizationTimerRefreshTime")).longValue();
    }

    protected void bind(LocalizationService locService) {
        localizationService = locService;
    }

    protected void bindLink(LinkService lService) {
        // add grouplinkservice
        linkService = lService;
    }

    /**
     * Cleared only for the instance currently held, like the static references further down.
     */
    protected void unbind(LocalizationService locService) {
        if (localizationService == locService) {
            localizationService = null;
        }
    }

    protected void unbindLink(LinkService lService) {
        // removed grouplinkservice
        if (linkService == lService) {
            linkService = null;
        }
    }

    @Override
    public void doBeginAction(Product product) throws ProductException {
        // With the global mode active, no request is sent and no listener is created. If the
        // global mode has ended by the time addEndActionTimerListener runs, that call then throws
        // because no listener exists.
        if (localizationManager.isLocalizationModeActivated()) {
            return;
        }

        EndActionTimerListener listener = null;
        // Repeated begin for a known product: the listener is taken off the Timer first, so the
        // earlier end action is no longer scheduled while the new action runs.
        if (currentProductsMap.containsKey(product)) {
            listener = currentProductsMap.get(product);
            logger.debug("Timer removed " + listener.getId());
            timer.removeListener(listener, listener.getId());

            // the listener has already been started: send the localization mode
            // request again to set the device in localization mode
            if (listener.isStarted()) {
                try {
                    requireLocalizationService(product).startLocalizationMode(getLocalizationModeIndividualGroupAddress(product));
                } catch (LocalizationException e) {
                    throw new ProductException("Impossible to start localization mode on product " + product.getId(), e, ProductExceptionCode.REQUEST_ERROR);
                }
            }
        } else {
            // First begin for this product: the request is sent before the listener is stored, so
            // if it fails no map entry exists and the next call is again treated as a first begin.
            try {
                requireLocalizationService(product).startLocalizationMode(getLocalizationModeIndividualGroupAddress(product));
            } catch (LocalizationException e) {
                throw new ProductException("Impossible to start localization mode on product " + product.getId(), e, ProductExceptionCode.REQUEST_ERROR);
            }

            // The random int only serves as the listener's id in the Timer's add and remove calls.
            Random randomGenerator = new Random();
            listener = new EndActionTimerListener(randomGenerator.nextInt(), product, localizationService);
            currentProductsMap.put(product, listener);
        }
    }

    /**
     * Reads the dynamic field once, so an unbind between the check and the call cannot turn it
     * null. An unbound service surfaces as a ProductException with REQUEST_ERROR.
     */
    private LocalizationService requireLocalizationService(Product product) throws ProductException {
        final LocalizationService service = localizationService;
        if (service == null) {
            throw new ProductException("Impossible to start localization mode on product " + product.getId() + ": localization service not bound", ProductExceptionCode.REQUEST_ERROR);
        }
        return service;
    }

    private GroupAddress getLocalizationModeIndividualGroupAddress(Product product) {
        // The gap maps IndividualAddressConstants.LOWER_BOUND_TP onto 49409 and keeps every other
        // address's distance from it; an individual address five above the bound gives group
        // address 49414.
        int gap = 49409 - IndividualAddressConstants.LOWER_BOUND_TP;

        // the group address is the individual address shifted by the gap between the
        // lower bound of TP individual addresses and the localization group address range
        return new GroupAddress(product.getIndividualAddress().getAddress() + gap);
    }

    @Override
    public void addEndActionTimerListener(Product product) throws ProductException {
        if (localizationManager.isLocalizationModeActivated()) {
            return;
        }

        // Only a listener created by doBeginAction can be scheduled, so calling this first throws.
        // After registration, started is reset to false; doBeginAction reads that flag to decide
        // whether the localization request has to be sent again.
        final EndActionTimerListener listener = currentProductsMap.get(product);
        if (listener != null) {
            timer.addNotifyListener(listener, 1, 0, timerRefreshTime, listener.getId());
            logger.debug("Timer added " + listener.getId());
            listener.setStarted(false);
        } else {
            final String message = "listener has not been started";
            logger.error(message);
            throw new ProductException(message, ProductExceptionCode.REQUEST_ERROR);
        }
    }

    @Override
    public void addAddressForIndividualLocalizationMode(Product product) throws ProductException {
        // A product without a localization channel, or whose channel already has a personal
        // localization group address, is left untouched.
        LocalizationChannel localizationChannel = channelDAO.getLocalizationChannel(product);

        if (localizationChannel != null && localizationChannel.getLocalizationModePersoGroupAddress() == null) {

            // the group address is derived from the individual address
            // here injected in channel model and in bus configuration
            GroupAddress address = getIndividualLocalizationModeAddress(product);

            // Bus first, configuration second: if the device write throws,
            // addAddressInConfiguration never runs and the stored channel is not changed.
            addAddressOnBus(product, localizationChannel, address);
            addAddressInConfiguration(localizationChannel, address);
        }
    }

    private void addAddressInConfiguration(LocalizationChannel localizationChannel, GroupAddress address) throws ProductException {
        // set in model
        localizationChannel.getLocalizationModeDatapoint().add(address);

        // update configuration with model
        try {
            // The datapoint model already holds the new address at this point, so a failed save
            // leaves the in-memory channel ahead of the stored configuration.
            channelDAO.updateChannelInConfiguration(localizationChannel);
        } catch (ChannelException e) {
            throw new ProductException("error while updating localization channel in configuration", e, RequestResponseExceptionCode.REQUEST_ERROR);
        }
    }

    private void addAddressOnBus(Product product, LocalizationChannel localizationChannel, GroupAddress address) throws ProductException {
        // set on bus
        LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(product.getProfile(), product.getIndividualAddress(),
                localizationChannel.getObjectIndex(), localizationChannel.getBaseOffset(), localizationChannel.getLocalizationModeDatapoint().getDptNumber(), localizationChannel.getLocalizationModeDatapoint()
                        .isOutput());
        // The context built above carries the product's profile and individual address and the
        // channel's object index, base offset, datapoint type number and output flag. The link
        // service is copied and checked like in requireLocalizationService.
        final LinkService service = linkService;
        if (service == null) {
            throw new ProductException("link service not bound, cannot add localization individual group address to product", ProductExceptionCode.REQUEST_ERROR);
        }
        try {
            service.addGroupAddress(context, address);
        } catch (GroupLinkException e) {
            throw new ProductException("error while adding localization individual group address to product", e, ProductExceptionCode.REQUEST_ERROR);
        }
    }

    /**
     * Same derivation as getLocalizationModeIndividualGroupAddress, so the address added to the
     * device matches the one doBeginAction sends its localization request to.
     */
    private GroupAddress getIndividualLocalizationModeAddress(Product product) {
        int gap = 49409 - IndividualAddressConstants.LOWER_BOUND_TP;

        // the group address is the individual address shifted by the gap between the
        // lower bound of TP individual addresses and the localization group address range
        return new GroupAddress(product.getIndividualAddress().getAddress() + gap);
    }

    /**
     * Each unbind method below clears its field only when the instance being removed is the one
     * held, so an unbind arriving after a rebind leaves the new service in place.
     */
    protected void bindTimer(Timer t) {
        timer = t;
    }

    protected void unbindTimer(Timer t) {
        if (timer == t) {
            timer = null;
        }
    }

    protected void bindLocalizationManager(LocalizationManager manager) {
        localizationManager = manager;
    }

    protected void unbindLocalizationManager(LocalizationManager manager) {
        if (localizationManager == manager) {
            localizationManager = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO dao) {
        this.channelDAO = dao;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }
}
