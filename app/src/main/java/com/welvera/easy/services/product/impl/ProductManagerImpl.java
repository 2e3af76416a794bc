/*
 * An OSGi component that changes products, restarts them and copies one product's setup onto
 * another, keeping the stored product, its channels and the bus in step. Changes to names,
 * location, landmark and repeater go into the stored product, and are also written on the bus
 * unless the call is a rollback. An event is posted after each update, restart or duplication.
 * When activated, the component registers itself as an EventHandler for a fixed set of update
 * topics. Matching events either store version and occupation data, or clear the "new" flag of a
 * recently detected product that the event touches.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.channel.ParameterChannelManager;
import com.welvera.easy.services.localization.LocalizationItemTypesEnum;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ProductManager;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.RecentlyDetectedProductService;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements {@link ProductManager}.
 */

@Component(immediate = false)
@Service(ProductManagerExposed.class)
public class ProductManagerImpl extends AbstractAsyncEventHandler implements ProductManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The component runtime injects each reference through the bind and unbind methods at the end
     * of the class; every field can become null again when its service goes away.
     */
    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private GroupLinkDAO linkDao;

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ProductKnxService productKnxService;

    @Reference
    ProductDAO productDAO;

    @Reference
    private RecentlyDetectedProductService recentlyDetectedProductService;

    @Reference
    private ProductMemoryService productMemoryService;

    @Reference
    private DuplicateProductHelper duplicateProductHelper;

    @Reference
    private ParameterChannelManager parameterChannelManager;

    @Reference
    private ChannelManager channelManager;

    /**
     * Built once when the class loads; used both as the subscription list in registerEvents and as
     * the filter in doHandleEvent, so the two cannot drift apart.
     */
    private static final Set<String> UPDATE_EVENTS_TOPICS = initializeUpdateEventTopic();

    /**
     * Set only in activate and read only by registerEvents.
     */
    private BundleContext bc;

    /**
     * Non-null while the handler registration is live; registerEvents checks it to avoid a second
     * registration, and deactivate uses it to unregister.
     */
    private ServiceRegistration registerService = null;

    @Activate
    protected void activate(ComponentContext ctxt) {
        // The bundle context must be stored before registerEvents runs, because registration goes
        // through it.
        bc = ctxt.getBundleContext();
        registerEvents();
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        // Clearing the field after unregistering lets a later activate register the handler again.
        if (registerService != null) {
            registerService.unregister();
            registerService = null;
        }
    }

    @Override
    public List<Product> getProductsFromPersistence(Map<String, Object> filters) {
        // Pure delegation; the filter map is passed through unchanged.
        return productMemoryService.getProductsFromPersistence(filters);
    }

    /**
     * Property keys are optional: landmark, name, repeater, usage and state change only when their
     * key is present, while location is always passed on and a null location is ignored
     * downstream. When rollback is true, the stored product changes but nothing is written on the
     * bus, except the repeater. A null map fails with VALIDATION_ERROR, and an unknown or null id
     * fails with ENTITY_NOT_FOUND before anything is read.
     */
    public void updateProductLight(Long productId, Map<String, Object> properties, boolean rollback)
                    throws ProductException {
        if (properties == null) {
            throw new ProductException("updateProductLight : Properties are null", ConfigurationExceptionCode.VALIDATION_ERROR);
        }

        checkIfIdDoesExist(productId);

        Product product = productDAO.findById(productId);

        // The value is read before the key check, so a key present with a null value clears the
        // landmark rather than leaving it.
        final String landmark = (String) properties.get("product.landmark");
        if (properties.containsKey("product.landmark")) {
            updateProductLandmark(product, landmark, rollback);
        }

        final String location = (String) properties.get("product.location");
        // No key check is needed here, because updateProductLocation does nothing when location is
        // null or unchanged.
        updateProductLocation(product, location, rollback);

        final String name = (String) properties.get("product.name");
        if (properties.containsKey("product.name")) {
            updateProductName(product, name, rollback);
        }

        setRepeater(properties, rollback, product);

        if (properties.containsKey("product.usage")) {
            product.setUsage((String) properties.get("product.usage"));
        }

        if (properties.containsKey("ProductState")) {
            // Enum.valueOf needs an exact constant name; any other text throws
            // IllegalArgumentException, and a null value throws NullPointerException.
            product.setState(ProductState.valueOf(((String) properties.get("ProductState"))));
        }

        // The product has been modified so can't be a new product anymore
        product.setNew(false);
        try {
            productDAO.update(product);
        }
        catch (DAOException e) {
            // The DAO's own exception code is kept so callers see the original cause category.
            throw new ProductException(e.getMessage(), e, e.getExceptionCode());
        }
        // Reached only after a successful save; if the update throws, the product stays in the
        // recently detected set.
        recentlyDetectedProductService.remove(product.getId());
        // The rollback flag goes to getParamsFromProduct, so listeners get parameters built for
        // that mode.
        postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED", product, rollback);
    }

    /**
     * Does nothing unless the key is present and the product is repeatable. The value may be a
     * String or a Boolean; any other type throws ClassCastException, and a null value throws
     * NullPointerException when unboxed.
     */
    private void setRepeater(Map<String, Object> properties, boolean rollback, Product product) {
        if (properties.containsKey("product.repeater") && product.isRepeatable()) {
            boolean repeater;
            Object rawRepeater = properties.get("product.repeater");
            if (rawRepeater instanceof String) {
                // Boolean.valueOf is true only for "true" ignoring case, so "yes" or "1" becomes
                // false.
                repeater = Boolean.valueOf(((String) properties.get("product.repeater")));
            }
            else {
                repeater = (Boolean) properties.get("product.repeater");
            }

            // The bus is written only when the value really changes and this is not a rollback;
            // the local field follows the new value in both cases.
            if (product.isRepeater() != repeater) {
                if (!rollback) {
                    productKnxService.updateProductRepeaterOnBus(product, repeater);
                }
                product.setRepeater(repeater);
            }
        }
    }

    public void restartProduct(Long productId) throws ProductException {
        // As in the other operations, the id is checked for existence before the restart.
        checkIfIdDoesExist(productId);
        Product product = productDAO.findById(productId);
        // Existence is checked first, so findById cannot return a missing product here.
        productKnxService.restartProduct(product, null);
        // The RESTARTED event is always built as a non-rollback update.
        postEvent("com/welvera/knxng/services/product/ProductEvent/RESTARTED", product, false);
    }

    /**
     * The order matters: target links are removed before any copying, device channels are written
     * before normal channels, and links are copied last, onto the target channel list as it stands
     * after step 2. Both ids must exist, or ENTITY_NOT_FOUND is thrown before anything changes.
     */
    public void duplicate(Long idSource, Long idTarget) throws ProductException {

        checkIfIdDoesExist(idSource);
        checkIfIdDoesExist(idTarget);
        logger.debug("Start duplication process between product " + idSource + " and product " + idTarget);
        Product sourceProduct = productDAO.findById(idSource);
        Product targetProduct = productDAO.findById(idTarget);
        // create map for post event;
        Map<String, Object> props = new HashMap<>();
        props.put("product.name.source", sourceProduct.getDiplayedName());
        props.put("product.serialnumber.source", sourceProduct.getSerialNumber().toString());

        props.put("product.name.target", targetProduct.getDiplayedName());

        props.put("product.serialnumber.target", targetProduct.getSerialNumber().toString());

        // Posted before any copying starts, so listeners receive it even if a later step throws.
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DUPLICATE", props));

        Map<String, Object> channelsFilter = new HashMap<String, Object>();
        // Channel filters take a list of product ids under "product.id"; one-element lists select
        // a single product.
        channelsFilter.put("product.id", Arrays.asList(new Long[] {idSource}));
        List<Channel> sourceChannels = channelDAO.getChannels(channelsFilter);

        channelsFilter.clear();
        channelsFilter.put("product.id", Arrays.asList(new Long[] {idTarget}));

        List<Channel> targetChannels = channelDAO.getChannels(channelsFilter);

        logger.debug("Duplicate - Step 1 : Remove links of the destination product");
        // Links are removed from the target first so that the copied links in step 5 do not mix
        // with the target's old ones.
        duplicateProductHelper.removeLinkFromTarget(targetChannels);

        logger.debug("Duplicate - Step 2 : Write device channels parameters");
        duplicateProductHelper.copyDeviceChannels(sourceChannels, targetChannels);

        channelsFilter.clear();
        targetChannels.clear();
        // The target channels are fetched again because step 2 wrote the device channels; steps 3
        // and 5 work on this fresh list.
        channelsFilter.put("product.id", Arrays.asList(new Long[] {idTarget}));
        targetChannels = channelDAO.getChannels(channelsFilter);

        logger.debug("Duplicate - Step 3 : Write parameters and properties of normal channels");
        duplicateProductHelper.copyNormalChannels(sourceChannels, targetChannels);

        logger.debug("Duplicate - Step 4 : Update product properties");

        // These calls pass true, so name, location and landmark are changed only in configuration.
        // Location still relabels the target's channels that matched its old location.
        updateProductName(targetProduct, sourceProduct.getName(), true);
        updateProductLocation(targetProduct, sourceProduct.getLocation(), true);
        updateProductLandmark(targetProduct, sourceProduct.getLandmark(), true);
        // Unlike setRepeater, the repeater is written on the bus whenever the target is
        // repeatable, even if the value is unchanged.
        if (targetProduct.isRepeatable()) {
            productKnxService.updateProductRepeaterOnBus(targetProduct, sourceProduct.isRepeater());
            targetProduct.setRepeater(sourceProduct.isRepeater());
        }
        targetProduct.setUsage(sourceProduct.getUsage());
        targetProduct.setCanBeReplaced(true);
        // Saved through the memory service, not productDAO.update, and no UPDATED event is posted
        // for the target here.
        productMemoryService.updateProduct(targetProduct);
        // Duplication of links
        logger.debug("Duplicate - Step 5 : Duplication of linkds");
        duplicateProductHelper.duplicateLinksForChannels(sourceChannels, targetChannels);

    }

    /**
     * Returns quietly for a null id, for an id with no product, and for a product without
     * channels; only a ChannelException from the copy surfaces, as DUPLICATION_ERROR.
     */
    public void duplicateParameterOnChannels(Long productId, Map<String, Object> parameterProperties)
                    throws ProductException {
        if (productId == null) {
            return;
        }
        Product p = productDAO.findById(productId);
        if (p != null) {
            Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(new Long[] {p.getId()}))
                            .build();

            List<Channel> channels = channelDAO.getChannels(filter);
            if (!CollectionUtils.isNullOrEmpty(channels)) {
                try {
                    parameterChannelManager.duplicateParameterOnChannels(channels, parameterProperties);
                }
                catch (ChannelException e) {
                    throw new ProductException("Error when duplicate parameter in all the product", e, ProductExceptionCode.DUPLICATION_ERROR);
                }
            }
        }

    }

    @Override
    public void doHandleEvent(Event event) {

        final String eventTopic = event.getTopic();
        // Topics outside the subscribed set are ignored.
        if (UPDATE_EVENTS_TOPICS.contains(eventTopic)) {
            handleUpdateEventTopics(event, eventTopic);
        }
    }

    private static Set<String> initializeUpdateEventTopic() {
        // Seven topics are added: localization added, group link updated and added, channel and
        // channel parameter updated, version number updated and occupation capacity updated.
        Set<String> setOf = new HashSet<String>();
        setOf.add("com/welvera/knxng/services/localizationitem/ADDED");
        setOf.add(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue());
        setOf.add(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue());
        setOf.add("com/welvera/knxng/services/channel/ChannelEvent/UPDATED");
        setOf.add("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED");
        setOf.add("com/welvera/knxng/services/product/VersionNumber/UPDATED");
        setOf.add("com/welvera/knxng/services/product/occupationCapacityEvent/UPDATED");
        return setOf;
    }

    private void handleUpdateEventTopics(Event event, final String eventTopic) {

        // Version and occupation events are always handled; the remaining topics matter only while
        // some product is still flagged as recently detected.
        if ("com/welvera/knxng/services/product/VersionNumber/UPDATED".equals(eventTopic)) {
            updateProductVersion(event);
        }

        else if ("com/welvera/knxng/services/product/occupationCapacityEvent/UPDATED".equals(eventTopic)) {
            // The casts need a Product and an Integer under these keys; other types throw
            // ClassCastException.
            productMemoryService.updateOccupationLink((Product) event.getProperty("product.product"),
                            (Integer) event.getProperty("product.occupationMax"));
        }
        else if (!recentlyDetectedProductService.isEmpty()) {
            unflagNewProduct(event, eventTopic);
        }
    }

    /**
     * Each topic resolves to at most one product id; null means the event touches no product that
     * is still new, and nothing is changed.
     */
    private void unflagNewProduct(Event event, final String eventTopic) {

        Long productIdToUnflagNew = null;

        if ("com/welvera/knxng/services/localizationitem/ADDED".equals(eventTopic)) {
            productIdToUnflagNew = handleLocalizationEvent(event);

        }
        else if (LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue().equals(eventTopic) || LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue().equals(eventTopic)) {
            logger.debug("start call of handleGroupLinkEvent at " + System.currentTimeMillis());
            // The null initial value is passed in and returned unchanged when the link or its
            // channels cannot be found.
            productIdToUnflagNew = handleGroupLinkEvent(event, productIdToUnflagNew);
            logger.debug("end call of handleGroupLinkEvent at " + System.currentTimeMillis());

        }
        else if ("com/welvera/knxng/services/channel/ChannelEvent/UPDATED".equals(eventTopic)) {
            // Channel and channel parameter updates carry a "channel.id", which is mapped to the
            // owning product only if that product is still new.
            productIdToUnflagNew = recentlyDetectedProductService.getNewlyDetectedProductIdByChannelId((Long) event.getProperty("channel.id"));
        }

        else if ("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED".equals(eventTopic)) {
            productIdToUnflagNew = recentlyDetectedProductService.getNewlyDetectedProductIdByChannelId((Long) event.getProperty("channel.id"));
        }

        if (productIdToUnflagNew != null) {
            logger.debug("[ProductManagerImpl] start call of unflagNewProduct at " + System.currentTimeMillis());
            unflagNewProduct(productIdToUnflagNew);
            logger.debug("[ProductManagerImpl] end call of unflagNewProduct at " + System.currentTimeMillis());
        }
    }

    private void updateProductVersion(Event event) {
        Product product = (Product) event.getProperty("product.product");
        if (product != null) {
            // The version passed in is the one the event's product already carries.
            productDAO.updateVersion(product, product.getVersion());
        }
        else {
            // A missing product is logged, not thrown, so event handling goes on.
            logger.error("null product, version is not updated");
        }
    }

    /**
     * Only the first channel id is looked up, with input channels placed ahead of output channels;
     * for inputs [5] and outputs [9], only channel 5 is checked. The timing logs wrap the two
     * lookups.
     */
    private Long handleGroupLinkEvent(Event event, Long productIdToUnflagNew) {
        Long groupLinkId = (Long) event.getProperty(LinkConstants.GROUP_LINK_ID.getValue());
        long now = System.currentTimeMillis();
        GroupLink groupLink = linkDao.findById(groupLinkId);
        logger.debug(
                        "[ProductManagerImpl] getGroupLinkById finished in " + (System.currentTimeMillis() - now) + " milliseconds at " + System.currentTimeMillis());
        if (groupLink != null) {
            List<Long> channelIds = new ArrayList<Long>();
            channelIds.addAll(groupLink.getInputChannelIds());
            channelIds.addAll(groupLink.getOutputChannelIds());
            // A link with no channels leaves the id null.
            if (!CollectionUtils.isNullOrEmpty(channelIds)) {
                now = System.currentTimeMillis();
                productIdToUnflagNew = recentlyDetectedProductService.getNewlyDetectedProductIdByChannelId(channelIds.get(0));
                logger.debug(
                                "[ProductManagerImpl] getNewlyDetectedProductIdByChannelId finished in " + (System.currentTimeMillis() - now) + " milliseconds  at " + System
                                                .currentTimeMillis());
            }
        }
        return productIdToUnflagNew;
    }

    private Long handleLocalizationEvent(Event event) {
        Long itemId = (Long) event.getProperty("id");
        // The event's "type" holds an enum ordinal; a missing type throws NullPointerException
        // when unboxed.
        int itemType = (Integer) event.getProperty("type");
        Long productIdToUnflagNew;
        if (itemType == LocalizationItemTypesEnum.CHANNEL.ordinal()) {
            productIdToUnflagNew = recentlyDetectedProductService.getNewlyDetectedProductIdByChannelId(itemId);
        }
        else {
            // Any non-channel item id is treated as a product id and kept only if that product is
            // still new.
            productIdToUnflagNew = recentlyDetectedProductService.isNewProduct(itemId) ? itemId : null;
        }
        return productIdToUnflagNew;
    }

    /**
     * unflag a product 'New' to 'False'
     */
    private void unflagNewProduct(Long productId) {
        // The id comes from the recently detected service, and findById's result is used without a
        // null check.
        Product p = productDAO.findById(productId);

        logger.debug("[ProductManagerImpl] Got the product at " + System.currentTimeMillis());
        p.setNew(false);
        try {
            productMemoryService.updateProduct(p);
            logger.debug("[ProductManagerImpl] product updated at " + System.currentTimeMillis());
        }
        catch (ProductException e) {
            // A failed save is logged rather than thrown, so one bad product does not stop event
            // handling.
            logger.error("An error occurs when trying to flag product as not new (product id : " + productId + ")", e);
        }

    }

    private void updateProductName(Product product, final String name, boolean rollback) {
        // Written on the bus only for FEC products, with a non-null name that differs from the
        // current one, and outside rollback; the name uses object index 0, while location and
        // landmark use the product's e-mode index.
        if ((ProductProfile.FEC.equals(product.getProfile())) && (name != null) && (!name.equals(product.getName())) && !rollback) {
            productKnxService.updateProductLabelOnBus(product, "product.name", name, 0);
        }

        // The name is assigned even when null; a light update without "product.name" does not
        // come here. Landmark behaves the same way, but location is kept when null.
        product.setName(name);
    }

    /**
     * Null or unchanged locations do nothing. The channels are relabelled before the product's
     * location is set, because updateChannelsLocation compares each channel with the product's old
     * location.
     */
    private void updateProductLocation(Product product, final String location, boolean modifyInConfOnly) {
        if ((location != null) && !location.equals(product.getLocation())) {
            updateChannelsLocation(product, location);

            if (ProductProfile.FEC.equals(product.getProfile()) && !modifyInConfOnly) {
                productKnxService.updateProductLabelOnBus(product, "product.location", location, product.geteModeObjectIndex());
            }

            product.setLocation(location);
        }
    }

    private void updateChannelsLocation(Product product, final String location) {
        // For a product in "Hall" with channels in "Hall" and "Office", moving it to "Kitchen"
        // relabels only the "Hall" channel.
        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("product.id", Arrays.asList(new Long[] {product.getId()}));
        List<Channel> channels = channelDAO.getChannels(filters);
        for (Channel channel : channels) {
            // Objects.equals lets a product with no location match channels that also have none.
            if (Objects.equals(product.getLocation(), channel.getLocation())) {
                Map<String, Object> properties = new HashMap<>();

                properties.put("Location", location);

                try {
                    channelManager.updateChannelLabel(channel.getId(), properties);
                }
                catch (ChannelException e) {
                    // A failure on one channel is logged and the loop goes on with the rest.
                    logger.error("Impossible to update the channel {}", channel.getId(), e);
                }

            }
        }

    }

    private void updateProductLandmark(Product product, final String landmark, boolean rollback) {
        // The same bus conditions as the name apply; a null landmark is not sent but still clears
        // the stored landmark below.
        if (ProductProfile.FEC.equals(product.getProfile()) && landmark != null && !landmark.equals(product.getLandmark()) && !rollback) {
            productKnxService.updateProductLabelOnBus(product, "product.landmark", landmark, product.geteModeObjectIndex());
        }
        product.setLandmark(landmark);
    }

    private void checkIfIdDoesExist(Long id) throws ProductException {
        // A null id is rejected without a DAO call; both cases throw ENTITY_NOT_FOUND.
        if ((id == null) || !productDAO.idExists(id)) {
            logger.error("A product with the given id ({}) doesn't exist", id);
            throw new ProductException("A product with the given id doesn't exist", ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
    }

    /**
     * register this component as event handler for the update topics
     */
    private void registerEvents() {
        Dictionary<Object, Object> dict = new Hashtable<Object, Object>();

        Set<String> topicsSet = new HashSet<String>();
        topicsSet.addAll(UPDATE_EVENTS_TOPICS);

        // EventAdmin reads the EVENT_TOPIC property as a String array, so the set is converted
        // first.
        String[] topics = topicsSet.toArray(new String[topicsSet.size()]);

        dict.put(EventConstants.EVENT_TOPIC, topics);

        // The handler is registered at most once per activation; deactivate unregisters it.
        if (registerService == null) {
            // Registered under the EventHandler interface name with this instance as the service
            // object.
            registerService = bc.registerService(EventHandler.class.getName(), this, dict);
        }
    }

    private void postEvent(String topic, Product product, boolean rollback) {
        Map<String, Object> params = product.getParamsFromProduct(rollback);
        // EventAdmin.postEvent delivers asynchronously, so the caller does not wait for handlers.
        eventAdminService.postEvent(new Event(topic, params));
    }

    /**
     * Each bind method stores the service the runtime provides.
     */
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin admin) {
        // The identity check keeps a newer service that was bound before the old one was unbound;
        // the same rule holds for every unbind method below.
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }

    protected void bindLinkDao(GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(GroupLinkDAO dao) {
        // The link DAO is needed only by handleGroupLinkEvent.
        if (linkDao == dao) {
            linkDao = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        // The channel DAO is used by duplication, parameter copying and channel relabelling.
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    protected void bindProductKnxService(ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    protected void unbindProductKnxService(ProductKnxService service) {
        // The KNX service carries every bus write made by this component.
        if (this.productKnxService == service) {
            this.productKnxService = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        // Almost every public operation reads products through this DAO.
        if (productDAO == dao) {
            productDAO = null;
        }
    }

    protected void bindRecentlyDetectedProductService(RecentlyDetectedProductService recentlyDetectedProductService) {
        this.recentlyDetectedProductService = recentlyDetectedProductService;
    }

    protected void unbindRecentlyDetectedProductService(RecentlyDetectedProductService service) {
        // handleUpdateEventTopics also reads this service to decide whether unflagging can apply.
        if (this.recentlyDetectedProductService == service) {
            this.recentlyDetectedProductService = null;
        }
    }

    protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
        this.productMemoryService = productMemoryService;
    }

    protected void unbindProductMemoryService(ProductMemoryService service) {
        // Product saves made during duplication and unflagging go through this service.
        if (this.productMemoryService == service) {
            this.productMemoryService = null;
        }
    }

    protected void bindDuplicateProductHelper(DuplicateProductHelper duplicateProductHelper) {
        this.duplicateProductHelper = duplicateProductHelper;
    }

    protected void unbindDuplicateProductHelper(DuplicateProductHelper helper) {
        // The helper is used only by duplicate.
        if (duplicateProductHelper == helper) {
            duplicateProductHelper = null;
        }
    }

    protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
        this.parameterChannelManager = parameterChannelManager;
    }

    protected void unbindParameterChannelManager(ParameterChannelManager manager) {
        // This manager is used only by duplicateParameterOnChannels.
        if (parameterChannelManager == manager) {
            parameterChannelManager = null;

        }
    }

    protected void bindChannelManager(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    protected void unbindChannelManager(ChannelManager manager) {
        // This manager is used only by updateChannelsLocation to relabel channels.
        if (channelManager == manager) {
            channelManager = null;

        }
    }

}
