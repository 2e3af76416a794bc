/*
 * Decides what happens to a data point's TP group address when its links are removed or created,
 * and whether a media translation for that address should also go. Each public method first checks
 * its parameters and returns ADD when there is no address. It then gathers the ids of the data
 * points still linked, and asks the current link request manager how many transmitters share the
 * address. Output data points go to getModificationTypeForIds, which asks the optimizer for an
 * existing address matching those ids. translationShouldBeRemoved combines channel media checks
 * with a modification type.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressOptimizer;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.AddressModificationManager;
import com.welvera.easy.services.link.AddressModificationType;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ AddressModificationManager.class })
public class AddressModificationManagerImpl implements AddressModificationManager {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private LinkUtils linkUtils;

	@Reference
	private ChannelUtils channelUtils;

	@Reference
	private GroupAddressOptimizer groupAddressOptimizer;

	// Despite its name, this holds a LinkSessionManager. Every use calls getLinkRequestManager()
	// again instead of keeping the manager it returns.
	@Reference
	private LinkSessionManager linkRequestManagerFactory;

	@Override
	public AddressModificationType getAddressModificationTypeOnRemoval(Channel channel, Collection<Link> removedLinks, DataPoint datapoint,
			GroupAddress tpGroupAddress) throws AddressingException {
		// A null data point is an error, but a null address only means there is nothing to modify
		// yet, so the answer is ADD.
		if (datapoint == null) {
			throw new AddressingException("bad parameters : null datapoint");
		} else if (tpGroupAddress == null) {
			return AddressModificationType.ADD;
		} else {
			AddressModificationType modification = null;
			// Receivers only look at their own remaining links. Transmitters also weigh the other
			// data points and transmitters that share the address.
			if (datapoint.isInput()) {
				modification = getAddressModificationOnRemovalForReceiver(removedLinks, datapoint, tpGroupAddress);
			} else {
				modification = getAddressModificationOnRemovalForTransmitter(channel, removedLinks, datapoint, tpGroupAddress);
			}
			return modification;
		}
	}

	/**
	 * Return the address modification for the transmitter.
	 * 
	 * <p>
	 * If no remaining link uses this address, it is removed when other
	 * transmitters use it and kept unused otherwise. Else the type is chosen
	 * according to the addressing of the linked data points.
	 * 
	 * 
	 * @param channel
	 * @param removedLinks
	 * @param datapoint
	 * @param tpGroupAddress
	 * @return
	 * @throws AddressingException
	 */
	private AddressModificationType getAddressModificationOnRemovalForTransmitter(Channel channel, Collection<Link> removedLinks,
			DataPoint datapoint, GroupAddress tpGroupAddress) throws AddressingException {
		AddressModificationType modification;
		// These are the links that still carry the address once removedLinks are left out. From
		// them, the ids of the data points linked to this one are collected.
		Collection<Link> remainingLinksWithGroupAddress = linkUtils.getRemainingLinksWithAddress(tpGroupAddress, removedLinks);
		Set<Long> inputDatapointIds = linkUtils.getLinkedDatapointIds(remainingLinksWithGroupAddress, datapoint.getId());
		// The address counts as shared only when more than one transmitter has it. If the list is
		// just this data point, the size is 1 and the flag is false.
		boolean isOtherDpUsingAddress = linkRequestManagerFactory.getLinkRequestManager()
				.getTransmittersWithAddress(tpGroupAddress).size() > 1;
		// When no linked data point remains, a shared address is dropped for this data point
		// (REMOVE), and an address it alone uses is kept without links (KEEP_UNUSED).
		if (CollectionUtils.isNullOrEmpty(inputDatapointIds)) {
			if (isOtherDpUsingAddress) {
				modification = AddressModificationType.REMOVE;
			} else {
				modification = AddressModificationType.KEEP_UNUSED;
			}
		} else {
			modification = getModificationTypeForIds(channel, datapoint, tpGroupAddress, inputDatapointIds, isOtherDpUsingAddress);
		}
		return modification;
	}

	private AddressModificationType getAddressModificationOnRemovalForReceiver(Collection<Link> removedLinks, DataPoint datapoint,
			GroupAddress tpGroupAddress) {
		AddressModificationType modification;
		Collection<Link> remainingLinks = linkRequestManagerFactory.getLinkRequestManager().getRemainingLinksOfReceiverWithAddress(datapoint,
				tpGroupAddress, removedLinks);
		// The receiver's address is removed only when none of its remaining links carries it. One
		// remaining link is enough to keep it.
		if (remainingLinks.isEmpty()) {
			modification = AddressModificationType.REMOVE;
		} else {
			modification = AddressModificationType.KEEP;
		}
		return modification;
	}

	private AddressModificationType getModificationTypeForIds(Channel channel, DataPoint datapoint, GroupAddress tpGroupAddress,
			Set<Long> inputDatapointIds, boolean isOtherDpUsingAddress) throws AddressingException {
		AddressModificationType modification;
		// The optimizer looks for an address already held by an output data point for the given
		// linked ids. If that address is the current one, the result is KEEP; if it is another
		// one, the result is CHANGE.
		GroupAddress addressForInputDatapointSet = groupAddressOptimizer.getExistingOutputDatapointAddressForIds(channel, datapoint,
				inputDatapointIds);
		if (addressForInputDatapointSet != null) {
			if (addressForInputDatapointSet.equals(tpGroupAddress)) {
				modification = AddressModificationType.KEEP;
			} else {
				modification = AddressModificationType.CHANGE;
			}
		} else {
			// When no matching address exists, a shared address is moved away from (CHANGE), and
			// an address held by this transmitter alone is reused as RECYCLE.
			if (isOtherDpUsingAddress) {
				modification = AddressModificationType.CHANGE;
			} else {
				modification = AddressModificationType.RECYCLE;
			}
		}
		return modification;
	}

	@Override
	public AddressModificationType getAddressModificationOnCreation(Channel channel, Collection<Link> linksOfDatapoint, DataPoint datapoint,
			GroupAddress tpAddress, Collection<Link> allNewLinks) throws AddressingException {
		// Creation only applies to output data points. A missing address or an
		// ExtendedGroupAddress gets ADD, with no further lookup.
		if (datapoint == null || !datapoint.isOutput()) {
			throw new AddressingException("bad parameters : null datapoint or input datapoint");
		} else if (tpAddress == null || tpAddress instanceof ExtendedGroupAddress) {
			return AddressModificationType.ADD;
		} else {
			AddressModificationType modification;
			Set<Long> inputDatapointIds = linkUtils.getLinkedDatapointIds(linksOfDatapoint, datapoint.getId());
			// A transmitter being created must have at least one linked data point, otherwise
			// there would be no ids for the optimizer to match.
			if (CollectionUtils.isNullOrEmpty(inputDatapointIds)) {
				throw new AddressingException("no links found for datapoint ");
			}
			boolean isOtherDpUsingAddress = linkRequestManagerFactory.getLinkRequestManager().getTransmittersWithAddress(tpAddress).size() > 1;
			modification = getModificationTypeForIds(channel, datapoint, tpAddress, inputDatapointIds, isOtherDpUsingAddress);
			return modification;
		}
	}

	@Override
	public boolean translationShouldBeRemoved(Channel channel, DataPoint datapoint, GroupAddress datapointAddress,
			Channel linkedChannel, AddressModificationType addressModificationType, Collection<Link> removedLinks) throws AddressingException {
		// A translation is only considered between different media, and only for output data
		// points. In any other case the answer is false.
		if (channelUtils.isSameMedia(channel, linkedChannel) || !datapoint.isOutput()) {
			return false;
		} else {
			// TP-to-RF removal requires a non-RF channel whose translation is no longer used once
			// removedLinks are left out. RF-to-TP removal requires an RF channel that
			// channelUtils.isDomovea does not report.
			boolean removeTpToRF = !channelUtils.isRf(channel)
					&& !linkRequestManagerFactory.getLinkRequestManager().isTpToRfTranslationStillUsed(datapointAddress, removedLinks);
			boolean removeRFToTP = channelUtils.isRf(channel) && !channelUtils.isDomovea(channel);
			return shallRemoveTranslation(addressModificationType, removeTpToRF, removeRFToTP);
		}
	}

	private boolean shallRemoveTranslation(AddressModificationType modification, boolean removeTpToRF, boolean removeRFToTP) {
		boolean removeTranslation = false;
		// CHANGE, KEEP_UNUSED and REMOVE allow either direction to be removed, while KEEP and
		// RECYCLE allow only TP-to-RF. For example, KEEP on an RF channel for which isDomovea is
		// false gives removeTpToRF false and removeRFToTP true, so the result is false.
		switch (modification) {
		case CHANGE:
		case KEEP_UNUSED:
		case REMOVE:
			removeTranslation = removeTpToRF || removeRFToTP;
			break;
		case KEEP:
		case RECYCLE:
			removeTranslation = removeTpToRF;
			break;
		default:
			// ADD => we don't have to remove anything
			logger.info("translation not removed for modification {}", modification);
		}
		return removeTranslation;
	}

	// *****************************************************************************************
	//
	// Bind and Unbind methods
	//
	// ******************************************************************************************

	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils linkUtils) {
		// The field is cleared only if it still holds the instance being unbound, so unbinding a
		// replaced instance leaves the current binding in place.
		if (this.linkUtils == linkUtils) {
			this.linkUtils = null;
		}
	}

	protected void bindChannelUtils(ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	protected void unbindChannelUtils(ChannelUtils channelUtils) {
		if (this.channelUtils == channelUtils) {
			this.channelUtils = null;
		}
	}

	/**
	 * @param groupAddressOptimizer
	 *            the groupAddressOptimizer to set
	 */
	protected void bindGroupAddressOptimizer(GroupAddressOptimizer groupAddressOptimizer) {
		this.groupAddressOptimizer = groupAddressOptimizer;
	}

	protected void unbindGroupAddressOptimizer(GroupAddressOptimizer groupAddressOptimizer) {
		if (this.groupAddressOptimizer == groupAddressOptimizer) {
			this.groupAddressOptimizer = null;
		}
	}

	/**
	 * @param linkRequestManagerFactory
	 *            the linkRequestManagerFactory to set
	 */
	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}
	}
}
