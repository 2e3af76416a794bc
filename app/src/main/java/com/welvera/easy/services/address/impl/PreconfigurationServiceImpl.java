/*
 * Runs the preconfiguration step of product discovery over a list of products. processList resets
 * the timing totals and the progress counter. When the list holds at least one energy manager
 * product, it configures energy managers against all stored products, then hands the list to the
 * inherited processing. process takes one product from the iterator at a time. Each product with a
 * catalog reference gets its localization addresses written, then its channels relinked, relabeled
 * and saved, then its labels reset, and finally either default channel parameters (SEC) or its
 * reset labels on the bus (FEC). A failure on one product is logged and does not stop the others.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.exception.PreconfigurationException;
import com.welvera.easy.address.exception.PreconfigurationExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.PropertyId;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.address.PreconfigurationService;
import com.welvera.easy.services.catalog.utils.EnergyManagerUtils;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.DefaultLinkService;
import com.welvera.easy.services.channel.GroupLinkPersister;
import com.welvera.easy.services.link.AutomaticLinkService;
import com.welvera.easy.services.link.SupervisionLinkServiceWithoutOptimization;
import com.welvera.easy.services.parameter.InitParameterFramesService;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;

/**
 * Implementation of a preconfiguration service of a products list.
 */
@Component(factory = "preconfigurationService")
public class PreconfigurationServiceImpl extends AbstractGenericLinearWorkflowStep implements PreconfigurationService {

	private static final String DEFAULT_LOCATION = TopologyConstants.ROOT_ID.toString();
	private static final String DEFAULT_NAME = "";
	private static final String DEFAULT_LANDMARK = "";

	@Reference
	private ProductDAO productDAO;
	@Reference
	private ProductKnxService productKnxService;
	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private ChannelKnxService channelKnxService;
	@Reference
	private AutomaticLinkService automaticLinkService;
	@Reference
	private SupervisionLinkServiceWithoutOptimization supervisionService;
	@Reference
	private InitParameterFramesService initParameterFramesService;
	@Reference
	private DefaultLinkService defaultLinkService;
	/**
	 * Millisecond totals for localization writes, group link creation and supervision address
	 * setup. They are reset at the start of each processList and used only for debug logging.
	 */
	private long allLocalization;
	private long allRecreateLinks;
	private long allWriteDomovea;
	@Reference
	private GroupLinkPersister groupLinkPersister;
	/**
	 * Counts products preconfigured without error in the current list, and is mirrored into the
	 * progress info when one is set.
	 */
	private int processedProductsCount;

	@Override
	protected void processList(List<Product> elements) {
		processedProductsCount = 0;
		DateTime time = DateTime.now();
		allLocalization = 0;
		allRecreateLinks = 0;
		allWriteDomovea = 0;
		// A single energy manager product in the list is enough to reconfigure energy managers
		// across every product in the DAO. This happens before any product is preconfigured.
		if(newEnergyManagementProductsDiscovered(elements)){
			manageEnergyManagementProducts(elements);
		}
		super.processList(elements);
		logger.debug("End of Preconfiguration of all Products : " + (DateTime.now().getMillis() - time.getMillis()));
		logger.debug("All localization : " + allLocalization);
		logger.debug("All RecreateLinks : " + allRecreateLinks);
		logger.debug("All domovea : " + allWriteDomovea);
	}

	private void manageEnergyManagementProducts(List<Product> elements) {
		automaticLinkService.configureEnergyManagers(productDAO.findAll(), elements);
	}

	private boolean newEnergyManagementProductsDiscovered(List<Product> elements) {
		// Stops at the first product whose catalog reference yields an energy manager type. An
		// empty list gives false.
		for(Product p : elements){
			if(EnergyManagerUtils.extractEnergyManagerTypeFromProductRef(p.getProductCatalogReference()) !=null){
				return true;
			}
		}
		return false;
	}

	@Override
	protected void process(ListIterator<Product> listIterator) {
		Product product = listIterator.next();

		// Products without a catalog reference are skipped and not counted, and the counter moves
		// only after preconfigureProduct returns normally. A PreconfigurationException ends work
		// on this product only: it is logged and iteration carries on.
		try {
			if (product.getProductCatalogReference() != null) {
				preconfigureProduct(product);
				processedProductsCount++;
				if (discoveryProgressInfo != null) {
					discoveryProgressInfo.setProcessedProductsCount(processedProductsCount);
				}
			}
		} catch (PreconfigurationException e) {
			logger.error("Could not preconfigure the product {}.", product, e);
		}
	}

	/**
	 * Localization is written first, so a failure there leaves the product's channels and labels
	 * untouched. The product labels are reset in memory before the profile branch. As a result, an
	 * FEC product writes a null name to the bus and, when it has an eMode object index, the root
	 * location and a null landmark at that index.
	 */
	private void preconfigureProduct(Product product) throws PreconfigurationException {
		preconfigureLocalization(product);
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(product.getId())).build();
		preconfigureChannels(channelDAO.getChannels(filterDevice));
		preconfigureProductLabels(product);
		// Only SEC products get default parameter values written to their channels, which are read
		// again from the DAO after preconfigureChannels has updated them.
		if (ProductProfile.SEC.equals(product.getProfile())) {
			Map<String, Object> filterProductChannel = channelFilterBuilder.withProductIds(Arrays.asList(product.getId()))
					.build();
			writeDefaultParametersValuesInChannels(channelDAO.getChannels(filterProductChannel));
		} else if (ProductProfile.FEC.equals(product.getProfile())) {
			// The name goes to object index 0. Location and landmark go only to the eMode object
			// index and are skipped when the product has none.
			productKnxService.updateProductLabelOnBus(product, PropertyId.PRODUCT_NAME.getName(), product.getName(), 0);
			if(product.geteModeObjectIndex()!=null){
				productKnxService.updateProductLabelOnBus(product, PropertyId.PRODUCT_LOCATION.getName(),
						product.getLocation(), product.geteModeObjectIndex());
				productKnxService.updateProductLabelOnBus(product, PropertyId.PRODUCT_LANDMARK.getName(),
						product.getLandmark(), product.geteModeObjectIndex());
			}
		} else {
			// Any other profile gets no profile-specific writes. The error is only logged, so the
			// product still counts as processed.
			logger.error("unknown product profile {}", product.getProfile());
		}
	}

	private void preconfigureProductLabels(Product product) {
		// Only the in-memory product changes here; nothing is saved by this method.
		product.setName(null);
		product.setLocation(DEFAULT_LOCATION);
		product.setLandmark(null);
	}

	private void preconfigureLocalization(Product p) throws PreconfigurationException {
		// Only SEC products on TP media get localization addresses, and the cast relies on such
		// products being SecProduct instances. A ProductException becomes a
		// PreconfigurationException with NO_LOCALIZATION_CHANNEL, which process catches to skip
		// the product.
		if (ProductProfile.SEC.equals(p.getProfile())) {
			if (MediaType.TP.equals(p.getMedia())) {
				DateTime time = DateTime.now();
				try {
					productKnxService.writeLocalizationGroupAddresses((SecProduct) p);
				} catch (ProductException e) {
					logger.error("Impossible to write localization address", e);
					throw new PreconfigurationException("Cannot write localization address",
							PreconfigurationExceptionCode.NO_LOCALIZATION_CHANNEL, e);
				}
				long localizationTime = DateTime.now().getMillis() - time.getMillis();
				logger.debug("End of writeLocalizationGroupAddresses : " + localizationTime);
				allLocalization += localizationTime;
			}
		}
	}

	/**
	 * Write default parameters values in channels.
	 * 
	 * @param channels
	 *            The list of channels to manage
	 */
	private void writeDefaultParametersValuesInChannels(Collection<Channel> channels) {
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}
		for (Channel channel : channels) {
			channelKnxService.setParameters(channel);
		}
	}

	/**
	 * Preconfigure the device description when entering into the discovery
	 * procedure.
	 * 
	 * @param channels
	 *            The list of channels to preconfigure
	 * @throws PreconfigurationException
	 *             if an error occured
	 */
	private void preconfigureChannels(List<Channel> channels) throws PreconfigurationException {
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}
		// Sums only the time spent adding supervision addresses. The total is threaded through
		// updateChannel as a return value, since a long parameter cannot be changed in place.
		long fullTimeDomovea = 0;
		DateTime time = DateTime.now();
		// Channels whose default links were initialized are gathered here. Their group links are
		// created in one call after every channel has been updated, and if any channel update
		// throws, that call is never reached.
		Set<MappableChannel> channelsWithDefaultLinks = new HashSet<MappableChannel>();
		for (Channel c : channels) {
			fullTimeDomovea = updateChannel(fullTimeDomovea, channelsWithDefaultLinks, c);
		}
		logger.debug("End of write domovea : " + fullTimeDomovea);
		allWriteDomovea += fullTimeDomovea;
		// The timer is restarted so that createLinksTime covers only the group link creation.
		time = DateTime.now();
		groupLinkPersister.createGroupLinksAndPersist(channelsWithDefaultLinks);
		long createLinksTime = DateTime.now().getMillis() - time.getMillis();
		logger.debug("End of recreateLinksFromChannel : " + createLinksTime);
		allRecreateLinks += createLinksTime;
	}

	/**
	 * Returns the running supervision time plus this channel's share; for example, 120 ms in plus
	 * 30 ms spent here returns 150. The channel is saved in configuration only when autolinks,
	 * default links, the exportable flag or a label reset report a change. A ChannelException on
	 * that save becomes a PreconfigurationException with UNKNOWN_ERROR.
	 */
	private long updateChannel(long fullTimeDomovea, Set<MappableChannel> channelsWithDefaultLinks, Channel c)
			throws PreconfigurationException {
		boolean updateNeeded = automaticLinkService.createOrUpdateAutolinks(c);
		if (defaultLinkService.initializeDefaultLinks(c)) {
			updateNeeded = true;
			channelsWithDefaultLinks.add(c);
		}
		if (c.isExportable()) {
			updateNeeded = true;
			DateTime timeDomovea = DateTime.now();
			supervisionService.addSupervisionAddresses(c);
			logger.debug("End of addExportableFlag : " + (DateTime.now().getMillis() - timeDomovea.getMillis()));
			fullTimeDomovea += (DateTime.now().getMillis() - timeDomovea.getMillis());
		}
		// The non-short-circuit |= makes the label reset and bus label write run even when an
		// update is already needed.
		updateNeeded |= preconfigureChannelLabels(c);
		// Initial parameter frames are sent for every channel, before the save and whether or not
		// the channel is saved afterwards.
		initParameterFramesService.sendFrames(c);
		if (updateNeeded) {
			try {
				channelDAO.updateChannelInConfiguration(c);
			} catch (ChannelException e) {
				throw new PreconfigurationException("error while updating channel in configuration",
						PreconfigurationExceptionCode.UNKNOWN_ERROR, e);
			}
		}
		return fullTimeDomovea;
	}

	/**
	 * If any one of name, location or landmark differs from its default, all three are reset and
	 * true is returned. A null label also counts as different, since String equals is false for
	 * null. The default labels are sent through updateChannelLabels in both cases, so unchanged
	 * channels get their labels written too.
	 */
	private boolean preconfigureChannelLabels(Channel c) {
		boolean isChannelUpdated = false;
		if (!DEFAULT_NAME.equals(c.getName()) || !DEFAULT_LOCATION.equals(c.getLocation())
				|| !DEFAULT_LANDMARK.equals(c.getLandmark())) {
			c.setName(DEFAULT_NAME);
			c.setLocation(DEFAULT_LOCATION);
			c.setLandmark(DEFAULT_LANDMARK);
			isChannelUpdated = true;
		}
		Map<String, Object> modifiedLabels = new HashMap<String, Object>();
		modifiedLabels.put(PropertyId.NAME.getName(), c.getName());
		modifiedLabels.put(PropertyId.LANDMARK.getName(), c.getLandmark());
		modifiedLabels.put(PropertyId.LOCATION.getName(), c.getLocation());
		channelKnxService.updateChannelLabels(c, modifiedLabels, false);
		return isChannelUpdated;
	}

	@Override
	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/PreconfigurationEvent/";
	}

	@Override
	protected String getServiceDescription() {
		return "preconfiguration during discovery";
	}

	@Override
	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}

	@Override
	protected void afterProcess() {
		// The counter is reset after the base handling, so the progress info shows zero once the
		// step ends.
		super.afterProcess();
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setProcessedProductsCount(0);
		}
	}

	@Override
	protected void beforeProcess() {
		// The base handling runs first, then the progress info is switched to
		// PRODUCT_VERSION_READING with a zero count.
		super.beforeProcess();
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.PRODUCT_VERSION_READING);
			discoveryProgressInfo.setProcessedProductsCount(0);
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	/**
	 * Unbind clears the field only while it still holds the released instance, so a newer binding
	 * survives a late unbind. Every pair below follows the same rule.
	 */
	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService productKnxService) {
		if (this.productKnxService == productKnxService) {
			this.productKnxService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService channelKnxService) {
		if (this.channelKnxService == channelKnxService) {
			this.channelKnxService = null;
		}
	}

	protected void bindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
		this.automaticLinkService = automaticLinkService;
	}

	protected void unbindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
		if (this.automaticLinkService == automaticLinkService) {
			this.automaticLinkService = null;
		}
	}

	protected void bindSupervisionService(SupervisionLinkServiceWithoutOptimization supervisionService) {
		this.supervisionService = supervisionService;
	}

	protected void unbindSupervisionService(SupervisionLinkServiceWithoutOptimization supervisionService) {
		if (this.supervisionService == supervisionService) {
			this.supervisionService = null;
		}
	}

	protected void bindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
		this.initParameterFramesService = initParameterFramesService;
	}

	protected void unbindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
		if (this.initParameterFramesService == initParameterFramesService) {
			this.initParameterFramesService = null;
		}
	}

	protected void bindDefaultLinkService(DefaultLinkService defaultLinkService) {
		this.defaultLinkService = defaultLinkService;
	}

	protected void unbindDefaultLinkService(DefaultLinkService defaultLinkService) {
		if (this.defaultLinkService == defaultLinkService) {
			this.defaultLinkService = null;
		}
	}

	protected void bindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		this.groupLinkPersister = groupLinkPersister;
	}

	protected void unbindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		if (this.groupLinkPersister == groupLinkPersister) {
			this.groupLinkPersister = null;
		}
	}
}
