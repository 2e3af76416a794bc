/*
 * Drives the download of configuration to KNX products. For each product it clears pending
 * downloads and announces a download event, factory-resets the product by serial number and writes
 * its individual address, then sends parameters, group addresses and labels channel by channel.
 * Twisted-pair products are reset and addressed as one batch, while RF products are handled one at
 * a time. downloadProduct chains every step for one stored product and ends by converting it to
 * ready mode. Reset, addressing and link failures are logged and the sequence carries on, and the
 * bind/unbind methods keep the injected service fields current.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.LinkRequestManager;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.CouplerRequestFactory;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.easy.services.parameter.InitParameterFramesService;
import com.welvera.easy.services.product.DownloadInstallationService;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ReadyMultiModeService;
import com.welvera.easy.services.reset.ResetProductKnxService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.session.impl.CouplerSessionManager;

import java.math.BigDecimal;
import java.util.Arrays;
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
@Service(DownloadInstallationService.class)
public class DownloadInstallationServiceImpl implements DownloadInstallationService {

    private final Logger logger          = LoggerFactory.getLogger(this.getClass());

    /**
     * Used only by prepareDownloading to publish the per-product download event.
     */
    @Reference
    private EventAdmin eventAdminService;

    @Reference
    ProductDAO productDAO;

    @Reference
    private ProductKnxService    productKnxService;

    @Reference
    ResetProductKnxService       resetProductKnxService;

    @Reference
    ChannelDAO channelDAO;

    @Reference
    private ChannelKnxService    channelKnxService;

    @Reference
    InitParameterFramesService   initParameterFramesService;

    @Reference
    private CatalogService       catalogService;

    @Reference
    private LinkRequestManager   linkRequestManager;

    @Reference
    private RequestManager       requestManager;

    @Reference
    private DownloadManager      downloadManager;

    @Reference
    private ReadyMultiModeService readyMultiModeService;

    @Reference
    private LocationsService     locationsService;

    @Reference
    private CouplerSessionManager couplerSessionManager;

    /**
     * Does nothing for a null or empty list. Every product is prepared first, then the whole list
     * is factory-reset in one call and addressed in one call; channel data is not sent here but by
     * downloadData.
     */
    @Override
    public void resetAndAddressTpProducts(final List<Product> products) {

        if ( CollectionUtils.isNullOrEmpty(products) ) {
            return;
        }

        for (final Product p : products) {

            prepareDownloading(p);
        }

        // A failed batch reset is only logged, so address writing is still attempted for the same
        // list.
        try {
            resetProductKnxService.factoryResetBySn(products);
        } catch (final MasterResetException e) {
            logger.error("error while resetting products ", e);
        }

        try {
            productKnxService.writeAddress(products);
        } catch (final AddressingException e) {
            logger.error("error while writing individual address on products ", e);
        }
    }

    /**
     * Does nothing for a null or empty list. Unlike the twisted-pair path, each product is
     * prepared, reset and addressed before the next one starts, so one product's failure does not
     * affect the others.
     */
    @Override
    public void resetAndAddressRfProducts(final List<Product> products) {
        if ( CollectionUtils.isNullOrEmpty(products) ) {
            return;
        }

        for (final Product p : products) {

            prepareDownloading(p);

            // Reset and addressing share one try block, so if the reset throws, writeAddress is
            // skipped for this product and the loop moves to the next one.
            try {
                resetProductKnxService.factoryResetBySn(p);

                productKnxService.writeAddress(p);
            } catch (final MasterResetException e) {
                logger.error("error while resetting products ", e);
            } catch (final AddressingException e) {
                logger.error("error while writing individual address on products ", e);
            }

        }

    }

    /**
     * Sends only channel data and, for FEC products, labels; it neither resets nor addresses.
     * There is no null or empty guard: an empty list does nothing, and a null list throws
     * NullPointerException from the for-each.
     */
    @Override
    public void downloadData(List<Product> products) {

        for (final Product p : products) {
            downloadProductData(p);
        }
    }

    /**
     * An id that findById does not resolve leaves everything untouched. Otherwise the full
     * sequence runs: prepare, reset, address, channel data, then ready mode.
     */
    @Override
    public void downloadProduct(final Long productId) {
        final Product product = productDAO.findById(productId);
        if ( product != null ) {
           
           prepareDownloading(product);

            // Reset and addressing have separate try blocks, so a reset failure is logged and
            // addressing, data download and ready-mode conversion still run.
            try {
                resetProductKnxService.factoryResetBySn(product);
            } catch (final MasterResetException e) {
                logger.error("error while resetting product " + product.getId(), e);
            }
            
            try {
                productKnxService.writeAddress(product);
            } catch (final AddressingException e) {
                logger.error("error while writing individual address on product " + product.getId(), e);
            }
            
            downloadProductData(product);
            
            readyMultiModeService.convertToReadyMode(product);
        }
    }

    
    /**
     * Called before any reset or address write so the download manager drops what it holds for
     * this product id before the product is reprogrammed.
     */
    private void prepareDownloading(Product product) {
        downloadManager.onProductRemoved(product.getId());

        /** send the download event for the product */
        eventAdminService.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD", product.getParamsFromProduct(false)));

    }       
    
    /**
     * Only FEC-profile products get their product labels written, and this happens before their
     * parameters and links; every other profile goes straight to setParametersAndLinks.
     */
    private void downloadProductData(Product product) {
        
        if (ProductProfile.FEC.equals(product.getProfile())) {
            setProductLabels(product);
        }

        setParametersAndLinks(product);
    }
    
    private void setProductLabels(final Product product) {
        // An invalid location is replaced with the root id in storage, and the labels below send
        // the same root id.
        String location = product.getLocation();
        if ( !isValidLocation(location) ) {
            location = TopologyConstants.ROOT_ID.toString();
            productDAO.updateLocation(product.getId(), location);
        }

        // Landmark and location are written with the product's eModeObjectIndex, while the name is
        // always written with index 0.
        productKnxService.updateProductLabelOnBus(product, "product.landmark", product.getLandmark(), product.geteModeObjectIndex());
        productKnxService.updateProductLabelOnBus(product, "product.location", location, product.geteModeObjectIndex());
        productKnxService.updateProductLabelOnBus(product, "product.name", product.getName(), 0);
    }

    /**
     * A location counts as valid only if it parses as a Long and locationsService.getLocation does
     * not throw TopologyException; the returned location itself is ignored. For example, "abc" or
     * null fails Long.valueOf with NumberFormatException and yields false.
     */
    private boolean isValidLocation(final String location) {
        try {
            locationsService.getLocation(Long.valueOf(location));
            return true;
        } catch (final NumberFormatException | TopologyException e) {
            logger.error("location id is not valid, it is changed to root location id", e);
            return false;
        }

    }

    /**
     * Loads the product's channels through a filter holding its single id, then sends them in a
     * fixed order: initial parameter frames for all channels, localization channels, device
     * channels, and finally every remaining channel.
     */
    private void setParametersAndLinks(final Product product) {
        Map<String, Object> filterProduct = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
        List<Channel> channels = channelDAO.getChannels(filterProduct);

        initParameterFramesService.sendFrames(channels);

        downloadLocalizationChannels(product, channels);

        downloadDeviceChannels(channels);

        downloadOtherChannels(product, channels);
    }

    /**
     * For channels that are neither localization nor device, the catalog's default links are
     * removed first, then the function (generic channels only), then parameters, and last the
     * stored group addresses. Labels are handled separately, so on FEC products every channel in
     * the list gets its labels, device and localization channels included.
     */
    private void downloadOtherChannels(final Product product, final List<Channel> channels) {
        for (final Channel channel : channels) {

            if ( !(channel instanceof LocalizationChannel) && !channel.isDevice() ) {
                removeDefaultLinksIfNecessary(product, channel);

                setChannelFunctionIfGeneric(channel);

                channelKnxService.setParameters(channel);

                setChannelGroupAddresses(channel);
            }

            if (ProductProfile.FEC.equals(product.getProfile())) {
                setChannelLabels(channel);
            }

        }
    }

    /**
     * Only generic channels are affected. A null function parameter value means nothing is sent
     * and only a debug line is logged; a ChannelException from the bus write is logged and does
     * not stop the channel's download.
     */
    private void setChannelFunctionIfGeneric(Channel channel) {
        if ( channel.isGenericChannel() ) {
            GenericChannel genericChannel = (GenericChannel) channel;
            BigDecimal functionValue = genericChannel.getFunctionParameter().getValue();
            if ( functionValue != null ) {
                try {
                    channelKnxService.setFunctionOnBus(genericChannel, channel.getParameterList(), genericChannel.getId());
                } catch (ChannelException e) {
                    logger.error("error while setting function to channel " + channel.getId(), e);
                }
            } else {
                logger.debug("no ajs for channel " + channel.getId());
            }
        }
    }

    /**
     * Returns without action if the product, its DD2 data, its catalog reference or the channel is
     * missing. Default links are looked up by catalog reference string, raw channel info and
     * channel index.
     */
    private void removeDefaultLinksIfNecessary(final Product product, final Channel channel) {

        if ( product == null || product.getDD2() == null || product.getDD2().getProductCatalogReference() == null || channel == null ) {
            return;
        }

        List<DefaultLinks.Link> defaultLinks = catalogService.getDefaultLinks(product.getDD2().getProductCatalogReference().toString(),
                                                                              product.getDD2().getRawChannelInfo(), channel.getIndex());

        // No default links for this channel means there is nothing to remove.
        if ( CollectionUtils.isNullOrEmpty(defaultLinks) ) {
            return;
        }

        for (final DefaultLinks.Link link : defaultLinks) {
            // Links that carry no address list are skipped.
            if ( link.getAddresses() != null ) {
                for (final Addresses.Address address : link.getAddresses().getAddress()) {
                    removeDefaultLinkAddress(product, channel, link, address);
                }

            }
        }

    }

    /**
     * The address to remove combines the catalog address value with the product serial number, and
     * the target datapoint is the channel's datapoint with the link's catalog datapoint id.
     */
    private void removeDefaultLinkAddress(final Product product, final Channel channel, final DefaultLinks.Link link, final Addresses.Address address) {

        ExtendedGroupAddress groupAddress = new ExtendedGroupAddress(address.getValue(), product.getSerialNumber());
        int dptCatalogId = link.getDatapoint();
        DataPoint datapointOfChannel = channel.getDataPointByCatalogId(dptCatalogId);

        try {
            linkRequestManager.removeAddressFromDatapoint(groupAddress, channel, datapointOfChannel);
        } catch (AddressingException e) {
            // The exception is the last argument after three placeholders, so SLF4J logs it as the
            // throwable with its stack trace rather than as a message value.
            logger.error("error while removing default address {} from channel {} in product {}", address.getValue(), channel.getIndex(),
                    product.getDD2ProductCatalogReference(), e);
        }

    }

    /**
     * Device channels receive parameters only; no group addresses or default-link removal are sent
     * for them.
     */
    private void downloadDeviceChannels(final List<Channel> channels) {
        for (final Channel channel : channels) {
            if ( channel.isDevice() ) {
                channelKnxService.setParameters(channel);
            }
        }
    }

    /**
     * Only SEC-profile products send localization channels. Here group addresses go before
     * parameters, the reverse of downloadOtherChannels; localization channels of other profiles
     * receive only FEC labels where they apply.
     */
    private void downloadLocalizationChannels(final Product product, final List<Channel> channels) {
        if ( ProductProfile.SEC.equals(product.getProfile()) ) {

            for (final Channel channel : channels) {
                if ( channel instanceof LocalizationChannel ) {
                    setChannelGroupAddresses(channel);

                    channelKnxService.setParameters(channel);
                }
            }
        }
    }

    /**
     * Uses the same repair as product labels: an invalid location is stored as the root id and
     * that root id is sent in the "Location" label.
     */
    private void setChannelLabels(final Channel channel) {
        if ( channel != null ) {
            String location = channel.getLocation();
            if ( !isValidLocation(location) ) {
                location = TopologyConstants.ROOT_ID.toString();
                channelDAO.updateLocation(channel.getId(), location);
            }

            Map<String, Object> labels = new HashMap<String, Object>();
            labels.put("Name", channel.getName());
            labels.put("Landmark", channel.getLandmark());
            labels.put("Location", location);

            channelKnxService.updateChannelLabels(channel, labels, true);

        }

    }

    /**
     * Each group address of each datapoint is added on its own, so one AddressingException is
     * logged and the remaining addresses are still attempted.
     */
    private void setChannelGroupAddresses(final Channel channel) {

        List<DataPoint> datapoints = channel.getDatapointList();

        for (DataPoint dataPoint : datapoints) {

            for (GroupAddress address : dataPoint.getAddressSet()) {
                try {
                    linkRequestManager.addAddressToDatapoint(channel, dataPoint, address);
                } catch (AddressingException e) {
                    logger.error("error while setting group address on channel " + channel.getId(), e);
                }
            }
        }
    }
    
    /**
     * Opens a coupler session owned by this component, queues a write-coupler request, and closes
     * the session in finally so it is released even when a call throws.
     */
    @Override
    public void downloadCoupler(){
        
        try {
            couplerSessionManager.open(this);
            
            final Request request = CouplerRequestFactory.createWriteCouplerRequest();
            requestManager.addRequest(request);
        } catch (final RequestResponseException e) {
            logger.error("error occurs during downloading of the coupler", e);
           
        } finally{
            couplerSessionManager.close();
        }        
    }
    

    /**
     * Each bind method stores the service instance handed over by the framework.
     */
    protected void bindEventAdminService(final EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * Each unbind method clears a field only when it still holds the instance being unbound, so
     * unbinding an old service after a newer one was bound keeps the newer reference.
     */
    protected void unbindEventAdminService(final EventAdmin admin) {
        if ( eventAdminService == admin ) {
            eventAdminService = null;
        }
    }

    protected void bindProductDAO(final ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(final ProductDAO dao) {
        if ( productDAO == dao ) {
            productDAO = null;
        }
    }

    protected void bindProductKnxService(final ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    protected void unbindProductKnxService(final ProductKnxService service) {
        if ( productKnxService == service ) {
            productKnxService = null;
        }
    }

    protected void bindResetProductKnxService(final ResetProductKnxService resetProductKnxService) {
        this.resetProductKnxService = resetProductKnxService;
    }

    protected void unbindResetProductKnxService(final ResetProductKnxService service) {
        if ( resetProductKnxService == service ) {
            resetProductKnxService = null;
        }
    }

    protected void bindChannelDAO(final ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(final ChannelDAO dao) {
        if ( channelDAO == dao ) {
            channelDAO = null;
        }
    }

    protected void bindChannelKnxService(final ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(final ChannelKnxService service) {
        if ( channelKnxService == service ) {
            channelKnxService = null;
        }
    }

    protected void bindInitParameterFramesService(final InitParameterFramesService initParameterFramesService) {
        this.initParameterFramesService = initParameterFramesService;
    }

    protected void unbindInitParameterFramesService(final InitParameterFramesService service) {
        if ( initParameterFramesService == service ) {
            initParameterFramesService = null;
        }
    }

    protected void bindCatalogService(final CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(final CatalogService service) {
        if ( catalogService == service ) {
            catalogService = null;
        }
    }

    protected void bindLinkRequestManager(final LinkRequestManager linkRequestManager) {
        this.linkRequestManager = linkRequestManager;
    }

    protected void unbindLinkRequestManager(final LinkRequestManager manager) {
        if ( linkRequestManager == manager ) {
            linkRequestManager = null;
        }
    }

    protected void bindRequestManager(final RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    protected void unbindRequestManager(final RequestManager manager) {
        if ( requestManager == manager ) {
            requestManager = null;
        }
    }

    protected void bindDownloadManager(final DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    protected void unbindDownloadManager(final DownloadManager manager) {
        if ( downloadManager == manager ) {
            downloadManager = null;
        }
    }

    protected void bindReadyMultiModeService(final ReadyMultiModeService readyMultiModeService) {
        this.readyMultiModeService = readyMultiModeService;
    }

    protected void unbindReadyMultiModeService(final ReadyMultiModeService service) {
        if ( readyMultiModeService == service ) {
            readyMultiModeService = null;
        }
    }

    protected void bindLocationsService(final LocationsService locationsService) {
        this.locationsService = locationsService;
    }

    protected void unbindLocationsService(final LocationsService service) {
        if ( locationsService == service ) {
            locationsService = null;
        }
    }

    /**
     * Needed by downloadCoupler, which opens and closes a session on this manager around the write
     * request.
     */
    protected void bindCouplerSessionManager(final CouplerSessionManager couplerSessionManager) {
        this.couplerSessionManager = couplerSessionManager;
    }

    protected void unbindCouplerSessionManager(final CouplerSessionManager manager) {
        if ( couplerSessionManager == manager ) {
            couplerSessionManager = null;
        }
    }

}
