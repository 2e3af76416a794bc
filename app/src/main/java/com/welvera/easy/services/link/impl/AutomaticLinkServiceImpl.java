/*
 * Creates group links between energy manager products, and keeps each channel's automatic group
 * addresses in step with what the catalog defines for its functions. For energy managers,
 * installation products are grouped by energy manager type. The master, slave and BA types are
 * then walked in that order against catalog link tables. Each channel pair that touches a newly
 * discovered product is collected into the linksToCreate field, and writeOnBus sends them through
 * the LinkManager. For a single channel, the catalog addresses of each datapoint are compared with
 * the ones it already carries, and the difference is removed or added through the link request
 * manager.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.impl.LinkRequestManagerWithChannelPersistence;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.utils.EnergyManagerEndPoint;
import com.welvera.easy.services.catalog.utils.EnergyManagerProductMetaType;
import com.welvera.easy.services.catalog.utils.EnergyManagerUtils;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.link.AutomaticLinkService;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.utils.AutoLinksUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(AutomaticLinkService.class)
public class AutomaticLinkServiceImpl implements AutomaticLinkService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private LinkManager linkManager;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private LinkRequestManagerWithChannelPersistence linkRequestManager;

	/**
	 * Groups products by the energy manager type read from their catalog reference. Products whose
	 * type comes back null are dropped, and a null or empty input yields an empty map, so callers
	 * treat a missing key as no products of that type.
	 */
	private Map<EnergyManagerProductMetaType, Set<Product>> filterEnergyManagerProducts(Collection<Product> products) {

		Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts = new HashMap<EnergyManagerProductMetaType, Set<Product>>();
		if (!CollectionUtils.isNullOrEmpty(products)) {

			for (Product product : products) {
				EnergyManagerProductMetaType productType = extractProductType(product);
				if (productType != null) {
					addEnergyManagerProduct(filteredProducts, product, productType);
				}
			}
		}

		return filteredProducts;
	}

	/**
	 * Appends the product to the set for its type, creating the set on first use; because it is a
	 * set, a product seen twice is kept once.
	 */
	private void addEnergyManagerProduct(Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts, Product product,
			EnergyManagerProductMetaType productType) {
		Set<Product> sameTypeProducts = filteredProducts.get(productType);
		if (sameTypeProducts == null) {
			sameTypeProducts = new HashSet<Product>();
		}
		sameTypeProducts.add(product);
		filteredProducts.put(productType, sameTypeProducts);
	}

	private EnergyManagerProductMetaType extractProductType(Product product) {
		return EnergyManagerUtils.extractEnergyManagerTypeFromProductRef(product.getProductCatalogReference());

	}

	/**
	 * Configures links only for an installation with exactly one master and at most one slave; any
	 * other count logs and returns without touching the bus. For example, one master and two
	 * slaves stops at the slave check and creates nothing. The field linksToCreate is cleared
	 * first so pairs gathered by an earlier call are not sent again, then filled for each type and
	 * written in one pass.
	 */
	@Override
	public void configureEnergyManagers(Collection<Product> productsOfInstallation, Collection<Product> newDiscoveredProducts) {
		Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts = filterEnergyManagerProducts(productsOfInstallation);

		if (CollectionUtils.isNullOrEmpty(filteredProducts.get(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER))) {
			logger.debug("No Master Energy Manager - Nothing to configure");
			return;
		}

		if (filteredProducts.get(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER).size() > 1) {
			logger.error("Only one master is allowed!!");
			return;
		}

		if (!CollectionUtils.isNullOrEmpty(filteredProducts.get(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER))
				&& filteredProducts.get(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER).size() > 1) {
			logger.error("Only one slave is allowed!!");
			return;
		}

		this.linksToCreate.clear();
		
		addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, newDiscoveredProducts);
		addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, newDiscoveredProducts);
		addAutomaticLinks(filteredProducts, EnergyManagerProductMetaType.BA_ENERGY_MANAGER, newDiscoveredProducts);

		writeOnBus();
	}

	/**
	 * Returns true when at least one remove or add succeeded, and failures are logged per address
	 * without stopping the rest. Catalog addresses are keyed by datapoint catalog id. For example,
	 * a datapoint carrying {A, B} whose catalog entry is {B, C} loses A, gains C and keeps B
	 * untouched.
	 */
	@Override
	public boolean createOrUpdateAutolinks(Channel c) {
		boolean updateNeeded = false;
		List<FunctionOfChannel> functionsOfChannel = channelDAO.getFunctionsOfChannel(c);
		
		Map<Integer, Set<GroupAddress>> groupAddressesFromCatalog = AutoLinksUtils.buildAutoLinksDescription(c, functionsOfChannel);

		for (DataPoint datapoint : c.getDatapointList()) {
			Set<GroupAddress> autolinkGroupAddressesToRemove = new HashSet<GroupAddress>();
			Set<GroupAddress> previousAutoLinkGroupAddresses = AutoLinksUtils.extractAutoLinkGroupAddresses(datapoint);

			Set<GroupAddress> autolinkGroupAddressesToAdd = groupAddressesFromCatalog.get(datapoint.getCatalogId());
			// A datapoint with no catalog entry loses every automatic address it had; the add step
			// then sees a null or empty set and does nothing.
			if (CollectionUtils.isNullOrEmpty(autolinkGroupAddressesToAdd)) {
				autolinkGroupAddressesToRemove.addAll(previousAutoLinkGroupAddresses);
			} else {
				dispatchGroupAddresses(autolinkGroupAddressesToRemove, previousAutoLinkGroupAddresses, autolinkGroupAddressesToAdd);
			}
			updateNeeded |= removeAutolinksGroupAddress(c, datapoint, autolinkGroupAddressesToRemove);
			updateNeeded |= addAutolinksGroupAddress(c, datapoint, autolinkGroupAddressesToAdd);
		}

		return updateNeeded;
	}

	/**
	 * This method goes through all the product of the installation looking for product which are in the family
	 * "Energy Manager". Then it search in the catalog the links to do between the energy manager of the installation When it
	 * finds a link, it creates it in the current installation
	 */
	private void addAutomaticLinks(Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts,
			EnergyManagerProductMetaType energyManagerType, Collection<Product> newProducts) {

		// The catalog table maps a channel index of this type to the endpoints, each an energy
		// manager type and channel index, that it must link to. Without products of this type or
		// without any table entries there is nothing to do.
		Map<Integer, List<EnergyManagerEndPoint>> links = EnergyManagerUtils.getLinksToCreate(energyManagerType);

		if (CollectionUtils.isNullOrEmpty(filteredProducts.get(energyManagerType)) || links == null || links.isEmpty()) {
			return;
		}

		for (Product product1 : filteredProducts.get(energyManagerType)) {

			createAutomaticLinksForProduct(filteredProducts, energyManagerType, links, product1, newProducts);
		}
	}

	/**
	 * The parameter linksToCreate here and in createAutomaticLinksForChannel is the catalog table,
	 * not the field of the same name that collects channel pairs.
	 */
	private void createAutomaticLinksForProduct(Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts,
			EnergyManagerProductMetaType energyManagerType, Map<Integer, List<EnergyManagerEndPoint>> linksToCreate, Product product1,
			Collection<Product> newProducts) {

		for (Integer channelIndex1 : linksToCreate.keySet()) {

			createAutomaticLinksForChannel(filteredProducts, energyManagerType, linksToCreate, product1, channelIndex1, newProducts);
		}

	}

	private void createAutomaticLinksForChannel(Map<EnergyManagerProductMetaType, Set<Product>> filteredProducts,
			EnergyManagerProductMetaType energyManagerType, Map<Integer, List<EnergyManagerEndPoint>> linksToCreate, Product product1,
			Integer channelIndex1, Collection<Product> newProducts) {

		for (EnergyManagerEndPoint endpoint : linksToCreate.get(channelIndex1)) {

			if (CollectionUtils.isNullOrEmpty(filteredProducts.get(endpoint.getEnergyManagerType()))) {
				continue;
			}

			for (Product product2 : filteredProducts.get(endpoint.getEnergyManagerType())) {

				// An endpoint of the same type as the source only links a product with its own
				// channels, never with another product of that type. An endpoint of a different
				// type links the product with every product of that type.
				if ((energyManagerType.equals(endpoint.getEnergyManagerType()) && product1.equals(product2))
						|| !energyManagerType.equals(endpoint.getEnergyManagerType())) {
					createLink(product1, channelIndex1, product2, endpoint.getChannelIndex(), newProducts);
				}

			}

		}

	}

	/**
	 * Maps an input channel id to the output channel ids to link with it; createLink fills it and
	 * writeOnBus reads it. It persists across calls and is reset only at the start of
	 * configureEnergyManagers.
	 */
	private Map<Long, List<Long>> linksToCreate = new HashMap<Long, List<Long>>();

	private void createLink(Product product1, Integer channelIndex1, Product product2, Integer channelIndex2,
			Collection<Product> newProducts) {

		// Pairs made only of products already in the installation are skipped, so only links
		// involving at least one newly discovered product are collected.
		if (newProducts.contains(product1) || newProducts.contains(product2)) {

			Channel channelProduct1 = getChannelsByProductIdAndIndex(product1.getId(), channelIndex1);
			Channel channelProduct2 = getChannelsByProductIdAndIndex(product2.getId(), channelIndex2);

			// A product without a channel at the catalog index produces no link.
			if (channelProduct1 == null || channelProduct2 == null) {
				return;
			}

			Long inputChannel = null;
			Long outputChannel = null;

			// The channel of product1 becomes the input when it reports itself as input; otherwise
			// product2's channel takes that role without being checked, and the other channel is
			// the output.
			if (channelProduct1.isInput()) {
				inputChannel = channelProduct1.getId();
				outputChannel = channelProduct2.getId();
			} else {
				inputChannel = channelProduct2.getId();
				outputChannel = channelProduct1.getId();
			}

			// Outputs accumulate under their input, so two endpoints reaching the same input give
			// one entry with both outputs, and an output can be listed more than once.
			List<Long> outputChannels = linksToCreate.get(inputChannel);
			if (outputChannels == null) {
				outputChannels = new ArrayList<Long>();
			}
			outputChannels.add(outputChannel);

			linksToCreate.put(inputChannel, outputChannels);

		}

	}

	private void writeOnBus() {
		// Each input channel is sent in its own createGroupLinks call with its output list; a
		// GroupLinkException is logged and the remaining entries are still written.
		for (Map.Entry<Long, List<Long>> e : linksToCreate.entrySet()) {
			try {
				this.linkManager.createGroupLinks(Arrays.asList(e.getKey()), e.getValue());
			} catch (GroupLinkException ex) {
				logger.error("An error occurs when creating automatic links on product", ex);
			}
		}
	}

	/**
	 * Returns the first channel matching both the product id and the index, or null when none
	 * matches; if several match, the order of the DAO's collection decides which is returned.
	 */
	private Channel getChannelsByProductIdAndIndex(Long productId, Integer index) {
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();

		Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(productId))
				.withIndexes(Arrays.asList(index)).build();
		Collection<Channel> channels = this.channelDAO.getChannels(filterDevice);
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return null;
		}
		return channels.iterator().next();
	}

	/**
	 * Previous addresses absent from the catalog set go to the remove set, and those present are
	 * taken out of the add set so they are not added again. This mutates the set held in the map
	 * built by createOrUpdateAutolinks.
	 */
	private void dispatchGroupAddresses(Set<GroupAddress> autolinkGroupAddressesToRemove,
			Set<GroupAddress> previousAutoLinkGroupAddresses, Set<GroupAddress> autolinkGroupAddressesToAdd) {

		for (GroupAddress groupAddress : previousAutoLinkGroupAddresses) {
			if (!autolinkGroupAddressesToAdd.contains(groupAddress)) {
				autolinkGroupAddressesToRemove.add(groupAddress);
			} else {
				autolinkGroupAddressesToAdd.remove(groupAddress);
			}
		}
	}

	/**
	 * Returns true if any removal succeeded. An AddressingException is logged with the address,
	 * datapoint DPT number and channel index, and the loop goes on.
	 */
	private boolean removeAutolinksGroupAddress(Channel c, final DataPoint datapoint, Set<GroupAddress> autolinkGroupAddressesToRemove) {
		if (CollectionUtils.isNullOrEmpty(autolinkGroupAddressesToRemove)) {
			return false;
		}
		boolean updateNeeded = false;
		for (GroupAddress g : autolinkGroupAddressesToRemove) {
			try {
				this.linkRequestManager.removeAddressFromDatapoint(g, c, datapoint);
				updateNeeded = true;
			} catch (AddressingException e) {
				logger.error(MessageFormat.format(
						"An error occurs when trying to remove automatic link group address ({0}) on datapoint {1} on channel {2}",
						g.toString(), datapoint.getDptNumber().toString(), c.getIndex().toString()), e);
			}
		}
		return updateNeeded;
	}

	/**
	 * Same contract as the removal: each address is added with translation under the
	 * addGroupAddress label, and true means at least one add succeeded.
	 */
	private boolean addAutolinksGroupAddress(Channel c, final DataPoint datapoint, Set<GroupAddress> setOfGroupAddressToAdd) {
		if (CollectionUtils.isNullOrEmpty(setOfGroupAddressToAdd)) {
			return false;
		}
		boolean updateNeeded = false;
		for (GroupAddress g : setOfGroupAddressToAdd) {
			try {
				this.linkRequestManager.addAddressToDatapointWithTranslation(c, datapoint, g, "addGroupAddress");
				updateNeeded = true;
			} catch (AddressingException e) {
				logger.error(MessageFormat.format(
						"An error occurs when trying to add automatic link group address ({0}) on datapoint {1} on channel {2}",
						g.toString(), datapoint.getDptNumber().toString(), c.getIndex().toString()), e);
			}
		}
		return updateNeeded;
	}

	/* ---------------------- DSR Injections ---------------------------- */
	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	/**
	 * Every unbind here clears its field only when the departing service is the one currently
	 * held, so an unbind arriving after a replacement was bound keeps the newer reference.
	 */
	protected void unbindLinkManager(LinkManager manager) {
		if (this.linkManager == manager) {
			this.linkManager = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindLinkRequestManager(LinkRequestManagerWithChannelPersistence linkRequestManager) {
		this.linkRequestManager = linkRequestManager;
	}

	protected void unbindLinkRequestManager(LinkRequestManagerWithChannelPersistence persistence) {
		if (this.linkRequestManager == persistence) {
			this.linkRequestManager = null;
		}
	}

}
