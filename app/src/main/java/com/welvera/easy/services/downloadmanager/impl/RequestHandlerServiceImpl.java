/*
 * Handles request-error events from the ERROR_HANDLE topic. On activation it registers itself as
 * an EventHandler for that topic, and doHandleEvent routes each event to onRequestError. Each
 * event is re-posted on the ERROR topic. When it carries an id and a group naming a product, the
 * IgnoreMode property decides between blacklisting the product and posting a FINISHED event.
 * Blacklisting sets the product state, puts the product's requests into WAIT, and posts two
 * notification events. A "product full" response also posts its own event, before the ignore-mode
 * decision.
 */
package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.constants.IgnoreMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is in charge to handle event ERROR of the request.
 */
@Component(immediate = true)
@Service
public class RequestHandlerServiceImpl extends AbstractEventHandlerProxy {
    private Logger logger = LoggerFactory.getLogger(RequestHandlerServiceImpl.class);

    /**
     * Only used to put the blacklisted product's requests into WAIT.
     */
    @Reference
    private RequestManager requestManager;

    @Reference
    private ProductMemoryService productService;

    /**
     * Checks whether a product still exists, for PRODUCT_NO_MORE_EXISTS.
     */
    @Reference
    private ProductDAO productDAO;

    /**
     * Every outgoing event goes through postEvent, which delivers asynchronously.
     */
    @Reference
    private EventAdmin eventAdmin;

    /**
     * Checks whether a channel still exists, for CHANNEL_NO_MORE_EXISTS.
     */
    @Reference
    private ChannelDAO channelDao;

    /**
     * Non-null while this handler is registered; it prevents a second registration and lets
     * deactivate unregister.
     */
    private ServiceRegistration serviceRegistration;

    @Activate
    public void activate(ComponentContext ctxt) {
        logger.debug("DownloadManagerImpl component activating...");
        if (serviceRegistration == null) {
            registerEvent(ctxt);
        }
    }

    /**
     * The event.topics property limits delivery to the single ERROR_HANDLE topic.
     */
    private void registerEvent(ComponentContext ctxt) {
        Dictionary<String, Object> dict = new Hashtable<>();
        String[] topics = new String[1];
        topics[0] = "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE";
        dict.put("event.topics", topics);
        serviceRegistration = ctxt.getBundleContext().registerService(EventHandler.class.getName(), this, dict);
    }

    @Deactivate
    public void deactivate() {
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            // Reset so that a later activate registers again.
            serviceRegistration = null;
        }
    }

    public void doHandleEvent(Event event) {
        switch (event.getTopic()) {
            case "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE":
                onRequestError(event);
                break;
            default:
                // Any other topic is only logged.
                logger.error("The topic of the received event is not known.");
        }
    }


    /******************** private methods ********************/

    @SuppressWarnings("unchecked")
    private void onRequestError(Event event) {
        // The ERROR copy is posted first, so even events rejected below are forwarded.
        sendRequestError(event);
        Long idRequest = (Long) event.getProperty("id");
        String requestGroup = (String) event.getProperty("group");
        // An absent flag counts as false; a present one must be a Boolean.
        final boolean skipDownloadableItem = event.getProperty("skipItemCreation") != null ? (Boolean) event.getProperty("skipItemCreation") : false;
        logger.debug("request " + idRequest + " in error");
        if (idRequest == null || requestGroup == null || skipDownloadableItem) {
            logger.error("No Request info in event abort");
            return;
        }
        // Null means the group string carries no product id, so no product handling applies.
        String productIdAsString = getProductId(event);
        if (productIdAsString == null) {
            logger.info("The request " + idRequest + " doesn't concerns a product, no specific treatment to do");
            return;
        }
        treatError(event, productIdAsString);
    }

    private void treatError(Event event, String productIdAsString) {
        // A non-numeric id throws NumberFormatException, which the catch below does not handle.
        Long productId = Long.parseLong(productIdAsString);
        Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
        try {
            // The product-full event is posted in addition to the ignore-mode handling, not
            // instead of it.
            if (isErrorProductFullOnLink(responseProperties)) {
                treatLinkInError(event, productId);
            }
            manageIgnoreMode(event, productIdAsString, productId, responseProperties);
        } catch (ProductException e) {
            logger.error("Could not update the product {} status to blacklisted.", productId, e);
        }
    }

    /**
     * No IgnoreMode blacklists the product. CHANNEL_ and PRODUCT_NO_MORE_EXISTS blacklist only if
     * the target still exists, and ALLOW_REQUEST_FAILURE never does. Any other mode blacklists.
     */
    private void manageIgnoreMode(Event event, String productIdAsString, Long productId, Map<String, Object> responseProperties) throws ProductException {
        IgnoreMode ignoreMode = extractIgnoreMode(event);
        if (ignoreMode == null) {
            blacklistProduct(productId, event);
        } else {
            switch (ignoreMode) {
                case CHANNEL_NO_MORE_EXISTS:
                    manageChannelNoMoreExists(event, productIdAsString, productId, responseProperties);
                    break;
                case PRODUCT_NO_MORE_EXISTS:
                    manageProductNoMoreExists(event, productIdAsString, productId, responseProperties);
                    break;
                case ALLOW_REQUEST_FAILURE:
                    manageAllowRequestFailure(event, productIdAsString, productId, responseProperties);
                    break;
                default:
                    blacklistProduct(productId, event);
                    break;
            }
        }
    }

    /**
     * The failure is accepted: no state change, only a FINISHED event.
     */
    private void manageAllowRequestFailure(Event event, String productIdAsString, Long productId, Map<String, Object> responseProperties) {
        logger.info("Ignore request failure on product {} cause product error allowed (request type {}, productId {})",
                new String[]{productIdAsString, (String) event.getProperty("request_type"), productId.toString()});
        postRequestFinishedEvent(event, responseProperties);
    }

    /**
     * If the product is still installed the failure is real and the product is blacklisted; if it
     * is gone, the request is marked finished.
     */
    private void manageProductNoMoreExists(Event event, String productIdAsString, Long productId, Map<String, Object> responseProperties) throws ProductException {
        if (isProductExistsInInstallation(event)) {
            blacklistProduct(productId, event);
        } else {
            logger.info("Ignore request failure on product {} cause product no more exists (request type {}, productId {})",
                    new String[]{productIdAsString, (String) event.getProperty("request_type"), productId.toString()});
            postRequestFinishedEvent(event, responseProperties);
        }
    }

    /**
     * Same decision as for products, based on the channel id in the group.
     */
    private void manageChannelNoMoreExists(Event event, String productIdAsString, Long productId, Map<String, Object> responseProperties) throws ProductException {
        if (isChannelExistsInInstallation(event)) {
            blacklistProduct(productId, event);
        } else {
            logger.info("Ignore request failure on product {} cause channel no more exists (request type {}, channelId {})",
                    new String[]{productIdAsString, (String) event.getProperty("request_type"), getChannelId(event) != null ? getChannelId(event) : "null"});
            postRequestFinishedEvent(event, responseProperties);
        }
    }

    /**
     * The FINISHED event carries only responseProperties, id and requestErrorMode; every other
     * property of the error event is dropped.
     */
    private void postRequestFinishedEvent(Event event, Map<String, Object> responseProperties) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("responseProperties", responseProperties);
        properties.put("id", event.getProperty("id"));
        properties.put("requestErrorMode", event.getProperty("requestErrorMode"));
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/FINISHED", properties));
    }

    private String getProductId(Event event) {
        return EasyGroupFormatter.getIdOf((String) event.getProperty("group"), "product");
    }

    /**
     * A group without a channel id counts as existing, so that case leads to blacklisting.
     */
    private boolean isChannelExistsInInstallation(Event event) {
        final String channelId = getChannelId(event);
        return channelId == null ? true : channelDao.isChannelExists(Long.valueOf(Long.parseLong(channelId)));
    }

    private boolean isProductExistsInInstallation(Event event) {
        final String productId = getProductId(event);
        // A missing product id likewise counts as existing.
        return productId == null ? true : productDAO.idExists(Long.valueOf(productId));
    }

    private String getChannelId(Event event) {
        return EasyGroupFormatter.getIdOf((String) event.getProperty("group"), "channel");
    }

    // forwards a copy of the event on the ERROR topic
    private void sendRequestError(Event event) {
        // A new map is built, but the property values themselves are shared with the original
        // event.
        Map<String, Object> eventProperties = new HashMap<>();
        for (String propertyName : event.getPropertyNames()) {
            eventProperties.put(propertyName, event.getProperty(propertyName));
        }
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/ERROR", eventProperties));
    }

    private IgnoreMode extractIgnoreMode(Event event) {
        IgnoreMode ignoreMode = null;
        if (event.getProperty("IgnoreMode") != null) {
            // An unknown mode name throws IllegalArgumentException, and a non-String value throws
            // ClassCastException; neither is caught here.
            ignoreMode = IgnoreMode.valueOf((String) event.getProperty("IgnoreMode"));
        }
        return ignoreMode;
    }

    private boolean isErrorProductFullOnLink(Map<String, Object> responseProperties) {
        // Compared through toString, so both a String and an enum named ERROR_PRODUCT_FULL match.
        return responseProperties != null && responseProperties.containsKey("errorSource") && "ERROR_PRODUCT_FULL".equals(responseProperties.get("errorSource").toString());
    }

    /**
     * The steps run in order: if updateProductState throws, the requests are not put into WAIT and
     * no event is posted.
     */
    private void blacklistProduct(Long productId, Event event) throws ProductException {
        productService.updateProductState(productId, ProductState.BLACKLISTED);
        Map<String, Object> filter = new HashMap<>();
        filter.put("group_contains_product_only", productId);
        requestManager.setRequestsStateByGroup(filter, MessageState.WAIT);

        logger.debug("The product {} has had its status successfully set to blacklisted.", productId);

        // productId is put first, so an event property also named "productId" overwrites it. The
        // same map feeds both events.
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("productId", productId);
        for (String propertyName : event.getPropertyNames()) {
            eventProperties.put(propertyName, event.getProperty(propertyName));
        }
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_ERROR_BLACKLISTED", eventProperties));
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED", eventProperties));
    }

    private void treatLinkInError(Event event, Long productId) throws ProductException {
        // Same merge as in blacklistProduct: an original "productId" property replaces the parsed
        // one.
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("productId", productId);
        for (String propertyName : event.getPropertyNames()) {
            eventProperties.put(propertyName, event.getProperty(propertyName));
        }
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_ERROR_PRODUCT_FULL", eventProperties));
    }

    /******************** binding ********************/
    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Each unbind clears its field only when the departing service is the one currently bound.
     */
    protected void unbindRequestManager(RequestManager manager) {
        if (requestManager == manager) {
            requestManager = null;
        }
    }

    protected void bindProductService(ProductMemoryService productService) {
        this.productService = productService;
    }

    protected void unbindProductService(ProductMemoryService service) {
        if (productService == service) {
            productService = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        if (productDAO == dao) {
            productDAO = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        if (channelDao == dao) {
            channelDao = null;
        }
    }
}
