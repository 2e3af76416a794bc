package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressOptimizer;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.channel.utils.TransmitterGroupAddresses;
import com.welvera.easy.services.link.AddressModificationManager;
import com.welvera.easy.services.link.AddressModificationType;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Addresses new links and removes the addresses of deleted links, choosing optimized group
 * addresses and translations between media for each transmitter datapoint.
 */
@Component(immediate = true)
@Service(LinkAddressingWorkerImpl.class)
public class LinkAddressingWorkerImpl {
	Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private GroupAddressOptimizer groupAddressOptimizer;
	@Reference
	private LinkSessionManager linkRequestManagerFactory;
	@Reference
	private LinkUtils linkUtils;
	@Reference
	private ChannelUtils channelUtils;
	@Reference
	private AddressModificationManager addressModificationManager;

	// for each transmitter the collection of the group addresses which already
	// have been removed
	// by the processed link request.
	// Because the transmitter has several receivers, it has maybe several
	// different other group
	// addresses associated.
	private Map<Long, Collection<TransmitterGroupAddresses>> transmittersWithRemovedAddress;

	@Activate
	protected void activate() {
		// This map exists only between activate and deactivate, and removeLinks uses it without a
		// null check.
		transmittersWithRemovedAddress = new ConcurrentHashMap<Long, Collection<TransmitterGroupAddresses>>();
	}

	@Deactivate
	protected void deactivate() {
		if (transmittersWithRemovedAddress != null) {
			transmittersWithRemovedAddress.clear();
			transmittersWithRemovedAddress = null;
		}
	}

	protected void createLinks(Collection<Link> links) {
		if (!CollectionUtils.isNullOrEmpty(links)) {
			// The cache is cleared once per batch rather than per link, so what the optimizer
			// caches while addressing one link stays available for the rest of the batch.
			groupAddressOptimizer.clearCache();
			int linkCount = 0;
			for (Link newLink : links) {
				logger.debug("addressing the link {}/{}", ++linkCount, links.size());
				// The whole batch is passed because translation addresses assigned from receivers
				// depend on other links as well.
				createGroupAddressesForLink(newLink, links);
			}
		}
	}

	private void createGroupAddressesForLink(Link link, Collection<Link> allNewLinks) {
		// Unlike removeLink, an invalid link is skipped here without changing its state.
		if (linkUtils.isInvalidLink(link)) {
			logger.error("invalid link {} in parameter, lnk is not created", link.getId());
			return;
		}
		try {
			// The state is set before any work. On an AddressingException it is set to ERROR, and
			// this method never sets it to OK.
			link.setState(LinkState.ADDRESSING);
			final Channel inputChannel = linkUtils.getInputChannel(link);
			final DataPoint inputChannelDatapoint = inputChannel.getDataPoint(link.getInputDatapointId());
			final Channel outputChannel = linkUtils.getOutputChannel(link);
			final DataPoint outputChannelDatapoint = outputChannel.getDataPoint(link.getOutputDatapointId());
			// Whichever datapoint is an output becomes the transmitter. The input side is tried
			// first, so if both are outputs the input channel transmits. If neither is an output,
			// nothing is addressed.
			if (inputChannelDatapoint.isOutput()) {
				createLink(inputChannel, inputChannelDatapoint, outputChannel, outputChannelDatapoint, allNewLinks);
			} else if (outputChannelDatapoint.isOutput()) {
				createLink(outputChannel, outputChannelDatapoint, inputChannel, inputChannelDatapoint, allNewLinks);
			} else {
				logger.error("no output datapoint for link {}", link.getId());
			}
		} catch (AddressingException e) {
			link.setState(LinkState.ERROR);
			logger.error("an error occured while trying to address the link {}", link.getId(), e);
		}
	}

	/**
	 * @param transmitterChannel
	 * @param transmitterDatapoint
	 * @param receiverChannel
	 * @param receiverDatapoint
	 * @param allNewLinks
	 *            the collection of all new links. Links which are not linked
	 *            with this transmitter have no influnece on the address
	 *            optimization of the transmitter. But for the translation
	 *            addresses which are assigned from the receiver to the
	 *            transmitter, it is necessary inspect the other links, too
	 * @throws AddressingException
	 */
	private void createLink(Channel transmitterChannel, DataPoint transmitterDatapoint, Channel receiverChannel, DataPoint receiverDatapoint, Collection<Link> allNewLinks) throws AddressingException {
		Collection<Link> newLinksOfDatapoint = linkUtils.getAllLinksOfDatapoint(allNewLinks, transmitterDatapoint.getId());
		// the following link collection only contains already created links.
		// Because all new links are marked
		// as to be created, no link of the collecitno newLinksofTransmitter
		// collection is contained there.
		Collection<Link> oldLinksOfTransmitter = linkUtils.getAddressedLinks(newLinksOfDatapoint);
		GroupAddress addressToOptimize = groupAddressOptimizer.getAddressToOptimize(transmitterChannel, transmitterDatapoint, receiverChannel, linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(transmitterDatapoint.getId()));
		AddressModificationType addressModificationType = addressModificationManager.getAddressModificationOnCreation(transmitterChannel, newLinksOfDatapoint, transmitterDatapoint, addressToOptimize, allNewLinks);
		// On CHANGE the old address or translation is removed before the new addresses are
		// computed and added. The rerouting below then moves existing receivers away from this
		// same addressToOptimize.
		if (addressModificationType == AddressModificationType.CHANGE) {
			// remove translations if necessary
			removeAddressToOptimize(transmitterChannel, transmitterDatapoint, addressToOptimize, receiverChannel);
		}
		// determine unoptimized receivers address for transmitter
		// unique address cannot be used any more, but receiver must be addressed
		// TODO remove still used receivers addresses. When unoptimized, all the
		// receiver must be removed, but not only the last one
		Set<Long> newReceiverIds = linkUtils.getLinkedDatapointIds(newLinksOfDatapoint, transmitterDatapoint.getId());
		// The transmitter address depends on the whole set of receivers linked in this batch, not
		// just the current receiver.
		GroupAddress transmitterAddress = groupAddressOptimizer.getTransmitterAddress(transmitterChannel, transmitterDatapoint, newReceiverIds);
		GroupAddress receiverAddress = groupAddressOptimizer.getReceiverAddress(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint, newReceiverIds);
		// add the optimized addresses
		addOptimizedAddresses(transmitterChannel, transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint, receiverAddress);
		// This runs only after the new transmitter address is on the device, so existing receivers
		// are switched from addressToOptimize to it. Receivers of the new links were already given
		// their address above.
		if (addressModificationType == AddressModificationType.CHANGE) {
			updateReceiversAddress(transmitterDatapoint, transmitterAddress, newReceiverIds, oldLinksOfTransmitter, addressToOptimize);
		}
	}

	/**
	 * The transmitter address is added before the receiver address. A translation is needed only
	 * when the two channels are on different media.
	 */
	private void addOptimizedAddresses(Channel transmitterChannel, DataPoint transmitterDatapoint, GroupAddress transmitterAddress, Channel receiverChannel, DataPoint receiverDatapoint, GroupAddress receiverAddress) throws AddressingException {
		linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(transmitterChannel, transmitterDatapoint, transmitterAddress);
		linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(receiverChannel, receiverDatapoint, receiverAddress);
		if (!channelUtils.isSameMedia(receiverChannel, transmitterChannel)) {
			addTranslationWhenNecessary(transmitterChannel, transmitterAddress, receiverChannel, receiverAddress);
		}
	}

	private void removeAddressToOptimize(Channel channel, DataPoint datapoint, GroupAddress address, Channel linkedChannel) throws AddressingException {
		// An RF channel linked across media loses only its translation, and its address stays. A
		// TP channel loses the address itself. An RF channel on the same media is left unchanged.
		if (MediaType.RF.equals(channel.getMediaType()) && !channelUtils.isSameMedia(linkedChannel, channel)) {
			linkRequestManagerFactory.getLinkRequestManager().removeTranslation(datapoint.getId(), channel.getProductId());
		} else if (MediaType.TP.equals(channel.getMediaType())) {
			linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(address, channel, datapoint);
		}
	}

	/**
	 * Deletes the address if necessary. Deleting the address means to delete
	 * the address from the device, to delete the translation between each
	 * address associated to it on different channels. If address is used by
	 * other links, it can be kept
	 * 
	 * @param channel
	 *            the channel to remove the address on
	 * @param datapoint
	 *            the datapoint to remove the address on
	 * @param datapointAddress
	 *            the address which should be removed
	 * @param addressModificationType
	 * @throws AddressingException
	 */
	private void clearAddressIfNecessary(Channel channel, DataPoint datapoint, GroupAddress datapointAddress, AddressModificationType addressModificationType) throws AddressingException {
		// RECYCLE and KEEP_UNUSED only drop the address from the optimizer and leave the device
		// untouched. REMOVE and CHANGE remove it from the device only for TP channels or input
		// datapoints, so an RF output keeps its address. Any other type clears nothing.
		switch (addressModificationType) {
		case RECYCLE:
		case KEEP_UNUSED:
			groupAddressOptimizer.removeAddress(datapointAddress);
			break;
		case REMOVE:
		case CHANGE:
			if (MediaType.TP.equals(channel.getMediaType()) || datapoint.isInput()) {
				linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(datapointAddress, channel, datapoint);
			}
			break;
		default:
			logger.debug("address is not cleared");
			break;
		}
	}

	/**
	 * Updates the addresses of the receiving datapoints of a transmitter
	 * binding. Optimized addresses from the
	 * {@link GroupAddressOptimizer#getReceiverAddress(DataPoint, GroupAddress, Channel, DataPoint, Set)}
	 * are calculated considering the linked receivers to the transmitter. In
	 * case that the unoptimized transmitter address is changed to the optimized
	 * transmitter address, the already linked receivers, which have now a new
	 * address, must be updated. New receivers are not updated of course, instead
	 * of the already used receivers
	 * 
	 * @param transmitterDatapoint
	 * @param transmitterAddress
	 * @param receiverIds
	 * @param transmitterLinks
	 *            all existing links added to the transmitter
	 * @param oldAddress
	 *            has already been removed from the device, but is still assigned to ETS datapoints which must be
	 *            updated now
	 * @throws AddressingException
	 */
	private void updateReceiversAddress(DataPoint transmitterDatapoint, GroupAddress transmitterAddress, Set<Long> receiverIds, Collection<Link> transmitterLinks, GroupAddress oldAddress) throws AddressingException {
		// With no transmitter address or no previously addressed links, there is nothing to
		// reroute.
		if (transmitterAddress == null || CollectionUtils.isNullOrEmpty(transmitterLinks)) {
			return;
		}
		for (Link existingLink : transmitterLinks) {
			Channel receiverChannel = linkUtils.getLinkedChannel(existingLink, transmitterDatapoint);
			DataPoint receiverDatapoint = linkUtils.getLinkedDatapoint(existingLink, transmitterDatapoint);
			// get optimized address for receiver
			GroupAddress receiverAddress = groupAddressOptimizer.getReceiverAddress(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint, receiverIds);
			// The old address is removed from each existing receiver before its optimized address
			// is added. Translations are then rebuilt against the new transmitter address.
			removeUnusedAddresses(receiverDatapoint, receiverChannel, oldAddress);
			linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(receiverChannel, receiverDatapoint, receiverAddress);
			// add translation between transmitter and receiver address when necessary
			Channel transmitterChannel = linkUtils.getChannelOfDatapoint(existingLink, transmitterDatapoint);
			addTranslationWhenNecessary(transmitterChannel, transmitterAddress, receiverChannel, receiverAddress);
		}
	}

	/**
	 * Removes the associated address from the receiver and delete all
	 * translations, if the address is not still used
	 * 
	 * @param receiverDatapoint
	 * @param receiverChannel
	 * @param oldAddress
	 * @throws AddressingException
	 */
	private void removeUnusedAddresses(DataPoint receiverDatapoint, Channel receiverChannel, GroupAddress oldAddress) throws AddressingException {
		// An old address still used by other links is kept. Otherwise it is removed from the
		// datapoint, from the optimizer and from the translations, in that order.
		if (!linkRequestManagerFactory.getLinkRequestManager().isAddressStillUsed(oldAddress)) {
			linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(oldAddress, receiverChannel, receiverDatapoint);
			groupAddressOptimizer.removeAddress(oldAddress);
			linkRequestManagerFactory.getLinkRequestManager().removeTranslation(oldAddress, receiverChannel.getProductId());
		}
	}

	private void addTranslationWhenNecessary(Channel channel, GroupAddress address, Channel linkedChannel, GroupAddress linkedAddress) throws AddressingException {
		// A translation is added only when exactly one side has an extended address. It is
		// registered under the product id of the channel holding the extended one. If both or
		// neither are extended, no translation is added.
		if (address instanceof ExtendedGroupAddress && !(linkedAddress instanceof ExtendedGroupAddress)) {
			linkRequestManagerFactory.getLinkRequestManager().addTranslation((ExtendedGroupAddress) address, linkedAddress, channel.getProductId());
		} else if (!(address instanceof ExtendedGroupAddress) && linkedAddress instanceof ExtendedGroupAddress) {
			linkRequestManagerFactory.getLinkRequestManager().addTranslation((ExtendedGroupAddress) linkedAddress, address, linkedChannel.getProductId());
		}
	}

	protected void removeLinks(Collection<Link> removedLinks) {
		groupAddressOptimizer.clearCache();
		// The record of removed transmitter addresses is reset per call. The duplicate check
		// therefore spans only the links of one batch.
		transmittersWithRemovedAddress.clear();
		int linkCount = 0;
		for (Link link : removedLinks) {
			logger.debug("removing the link {}/{}", ++linkCount, removedLinks.size());
			removeLink(link, removedLinks);
		}
	}

	private void removeLink(Link link, Collection<Link> removedLinks) {
		logger.debug("Deletion of the link - create and send the requests on bus " + link.getId());
		// An invalid link is marked ERROR here, whereas createLinks leaves its state unchanged.
		if (linkUtils.isInvalidLink(link)) {
			link.setState(LinkState.ERROR);
			logger.error("invalid link in parameter {}, link can not be removed", link.getId());
			return;
		}
		try {
			// Input and output channel can be null, if the channel has been
			// deleted previously
			Channel inputChannel = linkUtils.getInputChannel(link);
			Channel outputChannel = linkUtils.getOutputChannel(link);
			// Either channel may be null. Each existing side is processed with the other as its
			// linked channel, which may itself be null.
			if ((inputChannel != null)) {
				DataPoint datapoint = inputChannel.getDataPoint(link.getInputDatapointId());
				GroupAddress address = link.getInputGroupAddress();
				removeAddressOnChannel(removedLinks, inputChannel, outputChannel, datapoint, address);
			}
			if (outputChannel != null) {
				DataPoint datapoint = outputChannel.getDataPoint(link.getOutputDatapointId());
				GroupAddress address = link.getOutputGroupAddress();
				removeAddressOnChannel(removedLinks, outputChannel, inputChannel, datapoint, address);
			}
			// OK is set even if both channels were null and nothing was removed.
			link.setState(LinkState.OK);
		} catch (AddressingException e) {
			link.setState(LinkState.ERROR);
			logger.error("an error occured while trying to do remove address from link {}", link.getId(), e);
		}

	}

	private void removeAddressOnChannel(Collection<Link> removedLinks, Channel channel, Channel linkedChannel, DataPoint datapoint, GroupAddress address) throws AddressingException {
		// The first call for a transmitter address records it, and later links of the same batch
		// with the same address return here. That way the address is cleared and the transmitter
		// rerouted only once.
		if (isAddressAlreadyRemoved(channel, datapoint, linkedChannel, address)) {
			return;
		}
		GroupAddress addressToOptimize = groupAddressOptimizer.getAddressToOptimize(channel, datapoint, linkedChannel, address);
		// the addresses which have been removed from the device (translation, devices) before are not taken into account,
		// because addressToOptimize is taken as the address of this datapoint to keep.
		AddressModificationType addressModificationType = addressModificationManager.getAddressModificationTypeOnRemoval(channel, removedLinks, datapoint, addressToOptimize);
		// The link's own address is cleared, while the modification type is based on
		// addressToOptimize.
		clearAddressIfNecessary(channel, datapoint, address, addressModificationType);
		if (addressModificationManager.translationShouldBeRemoved(channel, datapoint, address, linkedChannel, addressModificationType, removedLinks)) {
			// if the address is linked to an RF-Channel, the location of the
			// address could be optimized
			linkRequestManagerFactory.getLinkRequestManager().removeTranslation(address, channel.getProductId());
		}
		// if the deleted datapoint is an input datapoint (no matter which media channel), the link has no other changes for the datapoint
		// if datapoint is input, removeAddressFromDatapoint has already been called into clearAddressIfNecessary
		// the transmitter address is only changed when the modification type is CHANGE
		changeTransmitterAddressWhenNecessary(removedLinks, channel, datapoint, address, addressModificationType);
	}

	/**
	 * @param removedLinks
	 * @param transmitterChannel
	 * @param transmitterDatapoint
	 * @param transmitterAddress
	 * @param linkModificationState
	 * @throws AddressingException
	 */
	private void changeTransmitterAddressWhenNecessary(Collection<Link> removedLinks, Channel transmitterChannel, DataPoint transmitterDatapoint, GroupAddress transmitterAddress, AddressModificationType linkModificationState) throws AddressingException {
		// Only CHANGE recomputes the transmitter address, using the receivers that remain after
		// this batch. Those receivers are then moved off the removed address.
		if (linkModificationState == AddressModificationType.CHANGE) {
			// removed datapoint has been found as low address for the given datapoint
			Collection<Link> remainingLinksWithAddress = linkUtils.getRemainingLinksOfTransmitterWithAddress(transmitterDatapoint, transmitterAddress, removedLinks);
			Set<Long> receiversIds = linkUtils.getLinkedDatapointIds(remainingLinksWithAddress, transmitterDatapoint.getId());
			// suppose, if datapoint is output of a TP channel, the receivers are rerouted as well.
			// So remove must be always called on output channel with old address, thus the receiver addresses contains
			// the low address
			// remove must not be called for RF datapoints, because only the translation is handled there
			// However, if datapoint is input datapoint, no address to update
			GroupAddress newTransmitterAddress = groupAddressOptimizer.getTransmitterAddress(transmitterChannel, transmitterDatapoint, receiversIds);
			// The new transmitter address goes on the device before its receivers are updated to
			// it.
			linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(transmitterChannel, transmitterDatapoint, newTransmitterAddress);
			updateReceiversAddress(transmitterDatapoint, newTransmitterAddress, receiversIds, remainingLinksWithAddress, transmitterAddress);
		}
	}

	/**
	 * Checks if the address of a link has already been removed from the
	 * transmitter by a previously processed link removal
	 * 
	 * @param channel
	 *            the processed link channel
	 * @param transmitter
	 *            the transmitter of the processed input channel
	 * @param linkedChannel
	 *            the opposite channel
	 * @param address
	 *            the address of the processed link
	 * @return true, if the address has already been deleted from the device and
	 *         the processed link request can be omitted
	 */
	private boolean isAddressAlreadyRemoved(Channel channel, DataPoint transmitter, Channel linkedChannel, GroupAddress address) {
		// Only output datapoints are tracked, because they are the transmitters. A null or input
		// datapoint never counts as already removed.
		if (transmitter != null && transmitter.isOutput()) {
			TransmitterGroupAddresses transmitterAddress = getTransmitterAddress(address, channel, linkedChannel);
			if (transmittersWithRemovedAddress.containsKey(transmitter.getId())) {
				// Checking also records the address. The lookup depends on
				// TransmitterGroupAddresses equality, not identity.
				if (transmittersWithRemovedAddress.get(transmitter.getId()).contains(transmitterAddress)) {
					return true;
				} else {
					transmittersWithRemovedAddress.get(transmitter.getId()).add(transmitterAddress);
				}
			} else {
				// A growable list is needed because later links add to it. A list from
				// Arrays.asList alone is fixed-size.
				transmittersWithRemovedAddress.put(transmitter.getId(), new ArrayList<TransmitterGroupAddresses>(Arrays.asList(transmitterAddress)));
			}
		}
		return false;
	}

	/**
	 * On the same media the address stands alone. Across media it is paired with its first
	 * translation, always ordered plain address first and extended address second, whichever of
	 * the two the link holds.
	 */
	private TransmitterGroupAddresses getTransmitterAddress(GroupAddress address, Channel channel, Channel linkedChannel) {
		// TODO instead of getFirstTranslation, better return the non extended
		// address from the
		// address - maybe according to linkedChannel.MediaType ?
		if (channelUtils.isSameMedia(linkedChannel, channel)) {
			return new TransmitterGroupAddresses(address);
		} else {
			GroupAddress translation = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(address);
			if (address instanceof ExtendedGroupAddress) {
				return new TransmitterGroupAddresses(translation, (ExtendedGroupAddress) address);
			} else {
				return new TransmitterGroupAddresses(address, (ExtendedGroupAddress) translation);
			}
		}
	}

	protected void bindGroupAddressOptimizer(GroupAddressOptimizer groupAddressOptimizer) {
		this.groupAddressOptimizer = groupAddressOptimizer;
	}

	protected void unbindGroupAddressOptimizer(GroupAddressOptimizer optimizer) {
		// Clearing only when the same instance is unbound keeps a late unbind from nulling a
		// replacement that was already bound.
		if (this.groupAddressOptimizer == optimizer) {
			this.groupAddressOptimizer = null;
		}
	}

	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}
	}

	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils utils) {
		if (this.linkUtils == utils) {
			this.linkUtils = null;
		}
	}

	protected void bindChannelUtils(ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	protected void unbindChannelUtils(ChannelUtils utils) {
		if (this.channelUtils == utils) {
			this.channelUtils = null;
		}
	}

	protected void bindAddressModificationManager(AddressModificationManager addressModificationManager) {
		this.addressModificationManager = addressModificationManager;
	}

	protected void unbindAddressModificationManager(AddressModificationManager manager) {
		if (this.addressModificationManager == manager) {
			this.addressModificationManager = null;
		}
	}

}
