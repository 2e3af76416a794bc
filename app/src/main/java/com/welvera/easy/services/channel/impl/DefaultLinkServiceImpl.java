/*
 * Applies a product's catalog default links to a channel: when the catalog entry for the channel
 * carries at least one link, each link's group addresses are attached to the data point that link
 * names. One entry point takes an already resolved product and catalog entry and also sets the
 * default user function and its functional block. The other resolves both from the catalog service
 * by the channel's context and index, hands function handling for generic channels to the
 * functional block service, and reports whether the channel needs saving. RF channels get extended
 * addresses tagged with the product serial number; other media get plain group addresses.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.DefaultLinkService;
import com.welvera.easy.services.channel.FunctionalBlockService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DefaultLinkService.class)
public class DefaultLinkServiceImpl implements DefaultLinkService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	ChannelDAO channelDAO;

	@Reference
	CatalogService catalogService;

	@Reference
	GroupAddressRepository groupAddressRepository;

	@Reference
	FunctionalBlockService channelMemoryService;

	/**
	 * Does nothing unless the product entry lists at least one default link; the default function
	 * is set before the links are added, and a null catalog entry skips only the function part.
	 */
	public void initializeDefaultLinks(MappableChannel channel, ChannelOfProduct channelOfProduct, ChannelCatalog channelCatalog) {

		if (channelOfProduct != null && channelOfProduct.getDefaultLinks() != null
				&& !CollectionUtils.isNullOrEmpty(channelOfProduct.getDefaultLinks().getLink())) {

			setDefaultFunction(channel, channelOfProduct, channelCatalog);
			setDefaultLinks(channel, channelOfProduct);
		}
	}


	@Override
	public boolean initializeDefaultLinks(Channel channel) {
		// Becomes true as soon as any default link exists, so the later |= results cannot turn it
		// false; it stays false only when the catalog has no link for this channel.
		boolean updateNeeded = false;
		ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(),
				channel.getIndex());
		ChannelCatalog channelCatalog = getChannelCatalog(channel);

		if (channelHasDefaultLink(channelOfProduct)) {
			updateNeeded = true;
			// Non-generic channels get their links here but no default function.
			if (channel.isGenericChannel()) {
				updateNeeded |= channelMemoryService.setFunctionOnGenericChannelWhenSettingDefaultLink(
						(GenericChannel) channel, channelOfProduct, channelCatalog);
			}
			updateNeeded |= setDefaultLinks(channel, channelOfProduct);
		}

		return updateNeeded;

	}

	/**
	 * Returns null when the channel has no catalog reference or its reference carries no bytes;
	 * the function paths then do nothing, since they require a non-null catalog.
	 */
	private ChannelCatalog getChannelCatalog(Channel channel) {
		ChannelCatalog channelCatalog = null;
		if (channel.getChannelCatalogReference() != null && channel.getChannelCatalogReference().getBytes() != null) {

			channelCatalog = catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());

		}
		return channelCatalog;
	}

	private void addDefaultLinksGroupAddresses(MappableChannel channel, DataPoint dpt, List<Addresses.Address> addresses)
			throws AddressingException {

		// A link may name a catalog data point the channel does not have; such a link adds
		// nothing.
		if (dpt == null) {
			return;
		}

		for (Addresses.Address address : addresses) {
			int addressValue = address.getValue();
			GroupAddress theGroupAddress = null;
			// if RF
			if (MediaType.RF.equals(channel.getMediaType())) {

				GroupAddress rfAddress = null;
				GroupAddress tpAddress = null;
				// Input data points pass the catalog value through a plain group address and wrap
				// its address with the product serial; output ones wrap the catalog value directly
				// and also ask the repository for a TP address, whose AddressingException
				// propagates to the caller.
				if (dpt.isInput()) {
					tpAddress = new GroupAddress(addressValue);
					rfAddress = new ExtendedGroupAddress(tpAddress.getAddress(), channel.getProductSerialNumber());
					theGroupAddress = rfAddress;
				} else {
					tpAddress = groupAddressRepository.generateAddress(MediaType.TP, channel.getProductProfile(), null,
							null);
					rfAddress = new ExtendedGroupAddress(addressValue, channel.getProductSerialNumber());
					theGroupAddress = rfAddress;
				}

			} else {
				// Non-RF media use the catalog value as a plain group address with no serial
				// number attached.
				theGroupAddress = new GroupAddress(addressValue);
			}
			// Every address of the link is added to the same data point, in catalog order.
			dpt.add(theGroupAddress);
		}
	}

	/**
	 * Same test as the first entry point: the product entry, its default links and a non-empty
	 * link list must all be present.
	 */
	private boolean channelHasDefaultLink(ChannelOfProduct channelOfProduct) {
		return channelOfProduct != null && channelOfProduct.getDefaultLinks() != null
				&& !CollectionUtils.isNullOrEmpty(channelOfProduct.getDefaultLinks().getLink());
	}

	private void setDefaultFunction(MappableChannel channel, ChannelOfProduct channelOfProduct,
			ChannelCatalog channelCatalog) {

		// Both a default function name and a catalog entry are required; when the catalog finds no
		// user function by that name, the channel keeps its current function and blocks.
		if (channelOfProduct.getDefaultLinks().getFunction() != null && channelCatalog != null) {

			UserFunctionOfChannel userFunction = catalogService.getUserFunction(
					channelOfProduct.getDefaultLinks().getFunction(), channelCatalog);

			if (userFunction != null) {
				channel.setUserFunctionId(userFunction.getId());
				setDefaultFunctionnalBlock(channel, channelOfProduct, channelCatalog, userFunction);

			}

		}
	}

	private void setDefaultFunctionnalBlock(MappableChannel channel, ChannelOfProduct channelOfProduct,
			ChannelCatalog channelCatalog, UserFunctionOfChannel userFunction) {


		FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog,
				userFunction.getId());
		// The function's AJS selects the object index, searched from the channel's current object
		// index, and both are handed to the DAO to build the blocks.
		Integer ajs = functionOfChannel.getAJS();
		int objectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, ajs, channel.getObjectIndex());

		Collection<FunctionalBlock> functionalBlocks = channelDAO.createFunctionnalBlock(channel, channelCatalog, ajs,
				objectIndex, channel.getPropertyId(), channelOfProduct);

		// Only the first created block is kept, and it replaces all existing ones; an empty or
		// null result leaves the channel's blocks untouched.
		if (!CollectionUtils.isNullOrEmpty(functionalBlocks)) {
			channel.getFunctionalBlocks().clear();
			channel.getFunctionalBlocks().add(functionalBlocks.iterator().next());
		}
	}

	private boolean setDefaultLinks(MappableChannel channel, ChannelOfProduct channelOfProduct) {
		boolean updateNeeded = false;
		// updateNeeded becomes true on the first link, whether or not its data point exists or its
		// addresses were added.
		for (DefaultLinks.Link l : channelOfProduct.getDefaultLinks().getLink()) {
			updateNeeded = true;
			DataPoint dpt = channel.getDataPointByCatalogId(l.getDatapoint());
			try {
				addDefaultLinksGroupAddresses(channel, dpt, l.getAddresses().getAddress());
			} catch (AddressingException e) {
				// A failing link is logged and skipped; addresses it added before the failure stay
				// on the data point, and later links are still processed.
				logger.error("Error when adding defaults links group addresses on channel", e);
			}
		}
		return updateNeeded;
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * The same-instance check keeps a newer binding from being cleared by a late unbind of an
	 * older service; the other unbind methods work the same way.
	 */
	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService s) {
		if (this.catalogService == s) {
			this.catalogService = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository s) {
		if (this.groupAddressRepository == s) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindChannelMemoryService(FunctionalBlockService channelMemoryService) {
		this.channelMemoryService = channelMemoryService;
	}

	protected void unbindChannelMemoryService(FunctionalBlockService s) {
		if (this.channelMemoryService == s) {
			this.channelMemoryService = null;
		}
	}

}
