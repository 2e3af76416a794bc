/*
 * Keeps supervision addresses in step with links from an exportable RF transmitter to RF
 * receivers. An extended group address is built from the transmitter address's first translation
 * (the TP address) plus the coupler serial number. That extended address is added to or removed
 * from each receiving RF datapoint, and a translation from it back to the TP address is registered
 * under the RF channel's product id. One entry path starts from a channel and transmitter and
 * walks the transmitter's remaining links through LinkUtils. The other starts from a collection of
 * links and resolves each one through ChannelDAO. Every change goes through the
 * LinkSessionManager's link request manager, and the public methods are synchronized so only one
 * update runs at a time on this instance.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.link.DomoveaAddressingWorker;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DomoveaAddressingWorker.class)
public class DomoveaAddressingWorkerImpl implements DomoveaAddressingWorker {
	Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private KnxCouplerService knxCouplerService;
	@Reference
	private LinkSessionManager linkRequestManagerFactory;
	@Reference
	protected LinkUtils linkUtils;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private GroupLinkDAO linkDao;

	@Override
	public synchronized void removeRfRfLinksSupervision(
			final Channel rfChannel, final DataPoint rfTransmitter)
			throws AddressingException {
		// Same path as adding, with isAdded false, so the extended address and the translation are
		// both taken away.
		addOrRemoveRfDomovea(rfChannel, rfTransmitter, false);
	}

	/**
	 * Acts only for an RF input channel whose transmitter datapoint is an output with at least one
	 * address, and it uses only the first address in that set. Nothing happens when that address
	 * has no translation. The translation is touched only when at least one of the transmitter's
	 * links goes to an RF channel, so a transmitter linked only to non-RF receivers gets none.
	 */
	private void addOrRemoveRfDomovea(final Channel rfChannel, final DataPoint rfTransmitter,
			final boolean isAdded) throws AddressingException {
		if (rfChannel.isInput() && MediaType.RF.equals(rfChannel.getMediaType())
				&& rfTransmitter.isOutput()
				&& !CollectionUtils.isNullOrEmpty(rfTransmitter
						.getAddressSet())) {
			final GroupAddress transmitterAddress = rfTransmitter
					.getAddressSet().iterator().next();
			final GroupAddress domoveaTpAddress = linkRequestManagerFactory
					.getLinkRequestManager().getFirstTranslation(
							transmitterAddress);
			if (domoveaTpAddress != null) {
				// Pairs the TP address value with this coupler's serial number; the same pair is
				// rebuilt on removal, so add and remove target the same extended address.
				final ExtendedGroupAddress rfDomoveaAddress = new ExtendedGroupAddress(
						domoveaTpAddress.getAddress(), knxCouplerService
								.getCoupler().getSerialNumber());
				// Datapoint addresses are handled first; their loop also reports whether any RF
				// receiver exists, and that result decides the translation step.
				if (addOrRemoveDomoveaAddresses(rfTransmitter, transmitterAddress, rfDomoveaAddress, isAdded)){
					addOrRemoveRfDomoveaTranslation(rfChannel,
							isAdded, domoveaTpAddress, rfDomoveaAddress);
				}
			}
		}
	}

	/**
	 * Adding maps the extended address to the TP address under the channel's product id, while
	 * removing needs only the extended address and the product id.
	 */
	private void addOrRemoveRfDomoveaTranslation(final Channel rfChannel,
			final boolean isAdded,
			final GroupAddress domoveaTpAddress, final ExtendedGroupAddress rfDomoveaAddress) throws AddressingException {
		if (isAdded) {
			linkRequestManagerFactory
					.getLinkRequestManager()
					.addTranslation(rfDomoveaAddress,
							domoveaTpAddress, rfChannel.getProductId());
		} else {
			linkRequestManagerFactory
					.getLinkRequestManager()
					.removeTranslation(rfDomoveaAddress,
							rfChannel.getProductId());
		}
	}
	
	/**
	 * For each remaining link of the transmitter that uses this address, finds the channel on the
	 * other side. If that channel is RF, adds or removes the extended address on the linked
	 * datapoint, and links to other media are skipped. Returns true as soon as one RF link is
	 * seen, including on removal, and false for an empty collection.
	 */
	private boolean addOrRemoveDomoveaAddresses(final DataPoint rfTransmitter,
			final GroupAddress transmitterAddress,
			final ExtendedGroupAddress rfDomoveaAddress, boolean isAdded) throws AddressingException {
		boolean hasRfRfLinks = false;
		// get the links of the transmitter using its address
		final Collection<Link> links = linkUtils
				.getRemainingLinksOfTransmitterWithAddress(
						rfTransmitter, transmitterAddress, null);
		for (final Link link : links) {
			Channel linkedChannel = linkUtils.getLinkedChannel(link, rfTransmitter);
			if (MediaType.RF.equals(linkedChannel.getMediaType())) {
				hasRfRfLinks = true;
				final DataPoint linkedDatapoint = linkUtils.getLinkedDatapoint(link, rfTransmitter);
				if (isAdded) {
					linkRequestManagerFactory.getLinkRequestManager()
							.addAddressToDatapoint(linkedChannel,
									linkedDatapoint, rfDomoveaAddress);
				} else {
					linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(
							rfDomoveaAddress,
							linkedChannel,
							linkedDatapoint);
				}
			}
		}
		return hasRfRfLinks;
	}

	@Override
	public synchronized void addRfRfLinksSupervision(final Channel rfChannel,
			final DataPoint rfTransmitter) throws AddressingException {
		// if rftransmitter is a domovea transmitter, add domovea addresses
		addOrRemoveRfDomovea(rfChannel, rfTransmitter, true);

	}

	/**
	 * Per-link variant. For each link that getRfRfDomoveaLink accepts, puts the extended address
	 * on the receiving datapoint and then registers the translation. addTranslation is called once
	 * per accepted link, so it is called again for each further link from the same transmitter. A
	 * null or empty collection does nothing.
	 */
	@Override
	public synchronized void addRfRfLinksSupervision(
			final Collection<Link> links)
			throws AddressingException {
		if (!CollectionUtils.isNullOrEmpty(links)) {
			for (final Link link : links) {
				RfRfDomoveaLink rfRfDomoveaLink = getRfRfDomoveaLink(link);
				if (rfRfDomoveaLink != null){
					linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(
							rfRfDomoveaLink.outputChannel, rfRfDomoveaLink.outputDatapoint, rfRfDomoveaLink.rfDomoveaAddress);
					linkRequestManagerFactory.getLinkRequestManager()
							.addTranslation(rfRfDomoveaLink.rfDomoveaAddress,
									rfRfDomoveaLink.tpDomoveaAddress, rfRfDomoveaLink.inputChannel.getProductId());
				}
			}
		}
	}

	/**
	 * The address always comes off the receiver, but the translation is dropped only when no RF
	 * link from the same input datapoint survives outside the removed set. Example: transmitter T
	 * links to RF receivers A and B. Removing only the link to A leaves B, so the translation
	 * stays; removing both in one call drops it.
	 */
	@Override
	public synchronized void removeRfRfLinksSupervision(final Collection<Link> removedLinks)
			throws AddressingException {
		if (!CollectionUtils.isNullOrEmpty(removedLinks)) {
			for (final Link removedLink : removedLinks) {
				RfRfDomoveaLink rfRfDomoveaLink = getRfRfDomoveaLink(removedLink);
				if (rfRfDomoveaLink != null){	
					// remove addresses
					linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(
							rfRfDomoveaLink.rfDomoveaAddress, rfRfDomoveaLink.outputChannel, rfRfDomoveaLink.outputDatapoint);
					// find links of transmitter datapoint
					if (!hasStillRfRfLinks(removedLinks, removedLink)){
						linkRequestManagerFactory.getLinkRequestManager().removeTranslation(
								rfRfDomoveaLink.rfDomoveaAddress, rfRfDomoveaLink.inputChannel.getProductId());
					}
				}
			}
		}
	}

	/**
	 * Accepts a link only when the input channel is an exportable RF channel, its datapoint is a
	 * supervisable output, and the output channel is RF. The method returns null when these checks
	 * fail, and also when the input address has no translation, which is logged as an error.
	 */
	private RfRfDomoveaLink getRfRfDomoveaLink(Link link) throws AddressingException {
		RfRfDomoveaLink rfDomoveaLink = null;
		final Channel inputChannel = channelDao
				.getChannel(link.getInputChannelId());
		final DataPoint inputDatapoint = channelDao
				.getDatapointById(link.getInputDatapointId());
		final Channel outputChannel = channelDao.getChannel(link
				.getOutputChannelId());
		if (isRfDomoveaChannel(inputChannel)
				&& inputDatapoint.isOutput()
				&& inputDatapoint.isSupervisable()
				&& MediaType.RF.equals(outputChannel.getMediaType())) {
			final DataPoint outputDatapoint = channelDao
					.getDatapointById(link.getOutputDatapointId());
			// get the translation for the address
			final ExtendedGroupAddress inputAddress = getInputAddress(link);
			final GroupAddress tpDomoveaAddress = linkRequestManagerFactory
					.getLinkRequestManager().getFirstTranslation(
							inputAddress);
			if (tpDomoveaAddress != null) {
				final ExtendedGroupAddress rfDomoveaAddress = new ExtendedGroupAddress(
						tpDomoveaAddress.getAddress(), knxCouplerService
								.getCoupler().getSerialNumber());
				return new RfRfDomoveaLink(inputChannel, outputChannel, outputDatapoint,
						tpDomoveaAddress, rfDomoveaAddress);
			} else {
				logger.error("no translation to tp domovea address for an exported Rf channel");
			}
		}
		return rfDomoveaLink;
	}

	/**
	 * Prefers the address stored on the link. When it is absent, uses the first address the
	 * request manager holds for the input datapoint; either result is cast to
	 * ExtendedGroupAddress.
	 */
	private ExtendedGroupAddress getInputAddress(final Link link) {
		if (link.getInputGroupAddress() == null) {
			return (ExtendedGroupAddress) linkRequestManagerFactory.getLinkRequestManager().getAddresses(link.getInputDatapointId())
					.iterator().next();
		} else {
			return (ExtendedGroupAddress) link.getInputGroupAddress();
		}
	}

	/**
	 * Reports whether the link's input datapoint still has a link to an RF output channel once
	 * every link in the given collection is excluded, and stops at the first one found.
	 */
	private boolean hasStillRfRfLinks(final Collection<Link> links,
			final Link link) {
		boolean hasRfRfLinks = false;
		final Collection<Link> remainingLinksOfDatapoint = linkUtils
				.getLinksOfDatapoint(link.getInputDatapointId());
		// Excludes the links being removed in this call, so only links that outlive the call keep
		// the translation alive.
		remainingLinksOfDatapoint.removeAll(links);
		for (final Link remainingLink : remainingLinksOfDatapoint) {
			final Channel receiver = channelDao.getChannel(remainingLink
					.getOutputChannelId());
			if (MediaType.RF.equals(receiver.getMediaType())) {
				hasRfRfLinks = true;
				break;
			}
		}
		return hasRfRfLinks;
	}
	
	/**
	 * A null channel counts as not matching, and both the RF media type and the exportable flag
	 * are required.
	 */
	private boolean isRfDomoveaChannel(
			final Channel rfTransmitterChannel) {
		return rfTransmitterChannel != null
				&& MediaType.RF.equals(rfTransmitterChannel.getMediaType())
				&& rfTransmitterChannel.isExportable();
	}

	/**
	 * Holds the resolved parts of one accepted link so the add and remove paths share one lookup.
	 */
	private class RfRfDomoveaLink {
		private final Channel inputChannel;
		private final Channel outputChannel;
		private final DataPoint outputDatapoint;
		private final GroupAddress tpDomoveaAddress;
		private final ExtendedGroupAddress rfDomoveaAddress;

		private RfRfDomoveaLink(Channel inputChannel, Channel outputChannel,
				DataPoint outputDatapoint, GroupAddress tpDomoveaAddress,
				ExtendedGroupAddress rfDomoveaAddress) {
			this.inputChannel = inputChannel;
			this.outputChannel = outputChannel;
			this.outputDatapoint = outputDatapoint;
			this.tpDomoveaAddress = tpDomoveaAddress;
			this.rfDomoveaAddress = rfDomoveaAddress;
		}
	}

	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
		if (this.knxCouplerService == knxCouplerService) {
			this.knxCouplerService = null;
		}
	}

	protected void bindLinkRequestManagerFactory(
			LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(
			LinkSessionManager linkRequestManagerFactory) {
		if (this.linkRequestManagerFactory == linkRequestManagerFactory) {
			this.linkRequestManagerFactory = null;
		}
	}

	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils linkUtils) {
		if (this.linkUtils == linkUtils) {
			this.linkUtils = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO linkDao) {
		if (this.linkDao == linkDao) {
			this.linkDao = null;
		}
	}
}
