/*
 * Replaces one stored product by another, given the ids of a source and a target product. It posts
 * a replace event and makes sure the target has channels. It then removes the target from the
 * configuration and factory-resets the source on the bus. The source product and its channels are
 * reused, taking the target's serial number, individual address and channel context, and the
 * result is downloaded. For RF channels, extended group addresses that carry the old serial number
 * are rewritten in data points, group links and coupler translations. Most persistence errors in
 * the later steps are logged, not thrown, so replace carries on past them.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.LinkRequestManager;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.product.DownloadInstallationService;
import com.welvera.easy.services.product.FactoryResetType;
import com.welvera.easy.services.product.ProductRemoverService;
import com.welvera.easy.services.product.ProductReplacer;
import com.welvera.easy.services.reset.ResetProductKnxService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
@Service(ProductReplacer.class)
public class ProductReplacerImpl implements ProductReplacer {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private ResetProductKnxService resetProductKnxService;

	@Reference
	private KnxCouplerService knxCouplerService;

	@Reference
	private ProductRemoverService productRemoverService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	ProductDAO productDAO;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private DownloadInstallationService downloadInstallationService;

	@Reference
	private LinkRequestManager linkRequestManager;

	@Reference
	private ProductChannelsCreator productChannelsCreator;

	@Reference
	private EventAdmin eventAdmin;

	@Override
	public void replace(Long idSource, Long idTarget) throws ProductException {
		Product sourceProduct = productDAO.findById(idSource);
		Product targetProduct = productDAO.findById(idTarget);

		// When either id matches no product, the call returns quietly, with no event and no
		// exception.
		if ((sourceProduct == null) || (targetProduct == null)) {
			return;
		}

		// The event is posted before any channel check, so it goes out even if the replacement
		// later stops for lack of channels. EventAdmin.postEvent delivers it asynchronously.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("product.name.source", sourceProduct.getDiplayedName());
		props.put("product.serialnumber.source", sourceProduct.getSerialNumber().toString());
		props.put("product.name.target", targetProduct.getDiplayedName());
		props.put("product.serialnumber.target", targetProduct.getSerialNumber().toString());
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/REPLACE", props));

		List<Channel> sourceChannels = getChannels(idSource);
		List<Channel> targetChannels = getChannels(idTarget);
		// A target with no stored channels gets them created synchronously and is then re-read, so
		// the later context copy has a target channel to read from.
		if (targetChannels.isEmpty()) {
			productChannelsCreator.createChannelsSynchronously(targetProduct, null);
			targetChannels = getChannels(idTarget);
		}

		// Both lists must hold at least one channel, because createNewChannels and
		// replaceSerialNumberInRfAddresses read the first element of them.
		if (sourceChannels.isEmpty() || targetChannels.isEmpty()) {
			return;
		}

		// This is the source product's id, because createNewProduct returns the rewritten source
		// object.
		Long newProductId = replaceProductInMemoryAndConfiguration(sourceProduct, sourceChannels, targetProduct, targetChannels);

		downloadInstallationService.downloadProduct(newProductId);
	}

	/**
	 * Filters channels on the "product.id" key with a one-element list holding the given id.
	 */
	private List<Channel> getChannels(Long productId) {
		Map<String, Object> channelsFilter = new HashMap<String, Object>();
		channelsFilter.put("product.id", Arrays.asList(productId));
		return channelDAO.getChannels(channelsFilter);
	}

	private Long replaceProductInMemoryAndConfiguration(Product sourceProduct, List<Channel> sourceChannels,
			Product targetProduct, List<Channel> targetChannels) throws ProductException {

		// Both serial numbers are captured before createNewProduct overwrites the source's serial
		// number. Without this, the old value needed for the address rewrite would be lost.
		SerialNumber replacedSerialNumber = sourceProduct.getSerialNumber();
		SerialNumber newSerialNumber = targetProduct.getSerialNumber();
		// Reset runs before the source is rewritten, so factoryReset still receives the source
		// with its own serial number and individual address.
		resetProductsAndClearConfiguration(targetProduct, sourceProduct);
		Product newProduct = createNewProduct(sourceProduct, targetProduct);
		List<Channel> newChannels = createNewChannels(sourceChannels, targetChannels);
		replaceSerialNumberInRfAddresses(newChannels, replacedSerialNumber, newSerialNumber);
		updateInConfigurationAndNotify(newProduct, newChannels);
		return newProduct.getId();
	}

	/**
	 * A ProductException from removing the target propagates out of replace and stops it. A
	 * MasterResetException from the source reset is only logged, and the replacement continues.
	 */
	private void resetProductsAndClearConfiguration(Product targetProduct, Product sourceProduct) throws ProductException {
		productRemoverService.removeProduct(targetProduct.getId(), FactoryResetType.NONE);
		try {
			resetProductKnxService.factoryReset(sourceProduct, false, new int[] { 3 });
		} catch (MasterResetException e) {
			logger.error("error while reseting product", e);
		}
	}

	/**
	 * The two updates are guarded separately, so a failed product update still lets the channels
	 * be written.
	 */
	private void updateInConfigurationAndNotify(Product newProduct, List<Channel> newChannels) {
		try {
			productDAO.update(newProduct);
		} catch (DAOException e) {
			logger.error("error while cloning product in persistence", e);
		}

		try {
			channelDAO.updateChannels(newChannels);
		} catch (ChannelException e) {
			logger.error("error while cloning channel in persistence", e);
		}

	}

	/**
	 * Only the first channel's media type is checked, and it decides for the whole list. Addresses
	 * are rewritten only when that type is RF.
	 */
	private void replaceSerialNumberInRfAddresses(List<Channel> newChannels, SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {
		Channel firstChannel = newChannels.get(0);
		if (firstChannel.getMediaType().equals(MediaType.RF)) {
			replaceSerialNumberInChannelsAddresses(replacedSerialNumber, newSerialNumber, newChannels);
			replaceSerialNumberInGroupLinks(replacedSerialNumber, newSerialNumber);
			replaceSerialNumberInTranslations(replacedSerialNumber, newSerialNumber);
		}
	}

	/**
	 * Each extended address whose serial number equals the replaced one is swapped for a new
	 * extended address with the same group address and the new serial number. Other address types
	 * are left alone.
	 */
	private void replaceSerialNumberInChannelsAddresses(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber, List<Channel> channels) {
		for (Channel channel : channels) {
			for (DataPoint dataPoint : channel.getFunctionalBlock().getDataPoints()) {
				for (GroupAddress address : dataPoint.getAddressSet()) {
					if (address instanceof ExtendedGroupAddress) {
						if (((ExtendedGroupAddress) address).getSerialNumber().equals(replacedSerialNumber)) {
							dataPoint.remove(address);
							dataPoint.add(new ExtendedGroupAddress(address.getAddress(), newSerialNumber));
						}
					}
				}
			}
		}
	}

	/**
	 * Without a coupler configuration there are no translations to rewrite. Example: an entry
	 * keyed by group address A with the old serial, mapped to twisted-pair address X, becomes A
	 * with the new serial mapped to X.
	 */
	private void replaceSerialNumberInTranslations(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {
		if (knxCouplerService.getConfiguration() == null) {
			return;
		}
		boolean isCouplerModified = false;
		Map<ExtendedGroupAddress, GroupAddress> translations = knxCouplerService.getConfiguration().getTranslations();
		// The loop iterates over a copy because it removes and puts keys in the live map, which is
		// the one saved afterwards.
		Map<ExtendedGroupAddress, GroupAddress> translationsCopy = new HashMap<ExtendedGroupAddress, GroupAddress>(translations);
		for (Map.Entry<ExtendedGroupAddress, GroupAddress> translation : translationsCopy.entrySet()) {
			ExtendedGroupAddress rfGroupAddress = translation.getKey();
			if (rfGroupAddress.getSerialNumber().equals(replacedSerialNumber)) {

				ExtendedGroupAddress newRfGroupAddress = new ExtendedGroupAddress(rfGroupAddress.getAddress(), newSerialNumber);
				GroupAddress tpGroupAddress = translation.getValue();
				translations.remove(rfGroupAddress);
				translations.put(newRfGroupAddress, tpGroupAddress);
				isCouplerModified = true;
			}
		}
		// Saving and the coupler download happen only if at least one key changed. The download
		// still runs when the save throws, since that error is only logged.
		if (isCouplerModified) {
			try {
				knxCouplerService.saveConfiguration();
			} catch (KnxCouplerException e) {
				logger.error("impossible to remove translation", e);
			}
			downloadInstallationService.downloadCoupler();
		}
	}

	/**
	 * Every stored group link is scanned, and the changed ones are written in a single update
	 * call, which may receive an empty collection.
	 */
	private void replaceSerialNumberInGroupLinks(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber) {
		Collection<GroupLink> modifiedGroupLinks = new ArrayList<GroupLink>();

		for (GroupLink groupLink : linkDao.findAll()) {
			if (replaceAddressInGroupLink(replacedSerialNumber, newSerialNumber, groupLink)) {
				modifiedGroupLinks.add(groupLink);
			}
		}
		try {
			linkDao.update(modifiedGroupLinks);
		} catch (DAOException e) {
			logger.error("error while updating group link in configuration", e);
		}
	}

	/**
	 * Checks the input and the output address of every link. It returns true if any address with
	 * the replaced serial number was rewritten in place on the link.
	 */
	private boolean replaceAddressInGroupLink(SerialNumber replacedSerialNumber, SerialNumber newSerialNumber,
			GroupLink groupLink) {
		boolean isGroupLinkModified = false;
		for (Link link : groupLink.getLinks()) {
			GroupAddress inputGroupAddress = link.getInputGroupAddress();
			if (inputGroupAddress instanceof ExtendedGroupAddress) {
				if (((ExtendedGroupAddress) inputGroupAddress).getSerialNumber().equals(replacedSerialNumber)) {
					link.setInputGroupAddress(new ExtendedGroupAddress(inputGroupAddress.getAddress(), newSerialNumber));
					isGroupLinkModified = true;
				}
			}

			GroupAddress outputGroupAddress = link.getOutputGroupAddress();
			if (outputGroupAddress instanceof ExtendedGroupAddress) {
				if (((ExtendedGroupAddress) outputGroupAddress).getSerialNumber().equals(replacedSerialNumber)) {
					link.setOutputGroupAddress(new ExtendedGroupAddress(outputGroupAddress.getAddress(), newSerialNumber));
					isGroupLinkModified = true;
				}
			}
		}
		return isGroupLinkModified;
	}

	/**
	 * The source object itself is modified and returned, so the result keeps the source's id with
	 * the target's serial number and individual address.
	 */
	private Product createNewProduct(Product sourceProduct, Product targetProduct) {
		sourceProduct.setSerialNumber(targetProduct.getSerialNumber());
		sourceProduct.setIndividualAddress(targetProduct.getIndividualAddress());
		return sourceProduct;
	}

	/**
	 * The first target channel's context map has its "product.id" overwritten with the first
	 * source channel's product id. That same map instance is then set on every source channel, so
	 * all of them share one context object. Example: a target context holding product.id 7, with a
	 * source product id of 3, becomes product.id 3 on every source channel.
	 */
	private List<Channel> createNewChannels(List<Channel> sourceChannels, List<Channel> targetChannels) {

		Map<String, Object> targetContext = targetChannels.iterator().next().getContext();
		targetContext.put("product.id", sourceChannels.iterator().next().getProductId());

		for (Channel sourceChannel : sourceChannels) {
			sourceChannel.setContext(targetContext);
		}
		return sourceChannels;
	}

	/**
	 * Each bind stores the injected service. The matching unbind clears the field only if it still
	 * holds that same instance, so a late unbind of a replaced service does not drop its
	 * successor.
	 */
	protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		this.resetProductKnxService = resetProductKnxService;
	}

	protected void unbindResetProductKnxService(ResetProductKnxService service) {
		if (this.resetProductKnxService == service) {
			this.resetProductKnxService = null;
		}
	}

	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService service) {
		if (this.knxCouplerService == service) {
			this.knxCouplerService = null;
		}
	}

	protected void bindProductRemoverService(ProductRemoverService productRemoverService) {
		this.productRemoverService = productRemoverService;
	}

	protected void unbindProductRemoverService(ProductRemoverService service) {
		if (this.productRemoverService == service) {
			this.productRemoverService = null;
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

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO dao) {
		if (this.linkDao == dao) {
			this.linkDao = null;
		}
	}

	protected void bindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
		this.downloadInstallationService = downloadInstallationService;
	}

	protected void unbindDownloadInstallationService(DownloadInstallationService service) {
		if (this.downloadInstallationService == service) {
			this.downloadInstallationService = null;
		}
	}

	protected void bindLinkRequestManager(LinkRequestManager linkRequestManager) {
		this.linkRequestManager = linkRequestManager;
	}

	protected void unbindLinkRequestManager(LinkRequestManager manager) {
		if (this.linkRequestManager == manager) {
			this.linkRequestManager = null;
		}
	}

	protected void bindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		this.productChannelsCreator = productChannelsCreator;
	}

	protected void unbindProductChannelsCreator(ProductChannelsCreator creator) {
		if (this.productChannelsCreator == creator) {
			this.productChannelsCreator = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

}
