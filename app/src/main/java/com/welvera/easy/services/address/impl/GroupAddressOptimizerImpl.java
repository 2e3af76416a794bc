/*
 * Chooses group addresses for links from a transmitter datapoint to receiver datapoints, reusing
 * existing addresses where it can and generating new ones only when nothing fits.
 * getTransmitterAddress picks an address by the kind of transmitter channel. getReceiverAddress
 * either passes that address on or translates it between wired and radio media. A shared map from
 * receiver id sets to non-extended addresses caches these choices; it is filled through
 * addAddressToReceiversAssociation and emptied by clearCache, removeAddress and deactivate. The
 * public methods are synchronized, so each cache check and its later write happen under one lock,
 * and activate must run first because it creates the map.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressOptimizer;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(GroupAddressOptimizer.class)
public class GroupAddressOptimizerImpl implements GroupAddressOptimizer {

	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Reference
	private ChannelUtils channelUtils;

	@Reference
	private LinkUtils linkUtils;

	@Reference
	private KnxCouplerService knxCouplerService;

	@Reference
	private LinkSessionManager linkRequestManagerFactory;

	/**
	 * Keys are sets of receiver datapoint ids, and values are only non-extended addresses. Because
	 * addAddressToReceiversAssociation removes an address before putting it, each address sits
	 * under at most one key.
	 */
	private Map<Set<Long>, GroupAddress> datapointSetTpAddressMap;

	@Activate
	protected void activate() {
		// The map exists only after activation, so any optimizer call made before it would find a
		// null field.
		this.datapointSetTpAddressMap = new ConcurrentHashMap<Set<Long>, GroupAddress>();
	}

	@Deactivate
	protected void deactivate() {
		this.datapointSetTpAddressMap.clear();
	}

	// ///////////// GroupAddressOptimizer implementation ///////////////////

	@Override
	public void clearCache() {
		this.datapointSetTpAddressMap.clear();
	}

	@Override
	public synchronized void removeAddress(GroupAddress address) throws AddressingException {
		// Extended addresses are never stored in the map, so for one of them the first translation
		// known to the link request manager is removed instead. values().remove drops one entry
		// holding an equal value.
		if (address instanceof ExtendedGroupAddress) {
			GroupAddress tpAddress = this.linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(address);
			this.datapointSetTpAddressMap.values().remove(tpAddress);
		} else {
			this.datapointSetTpAddressMap.values().remove(address);
		}
	}

	@Override
	public synchronized GroupAddress getTransmitterAddress(Channel transmitterChannel, DataPoint transmitterDatapoint, Set<Long> linkedDatapointIds)
			throws AddressingException {

		// A missing datapoint yields null before any lookup or generation happens.
		if (transmitterDatapoint == null) {
			return null;
		}
		GroupAddress transmitterAddress = null;

		// These are the addresses already assigned to the transmitter datapoint in the current
		// link request manager. They are only consulted when no cached or shared address applies.
		Collection<GroupAddress> addresses = this.linkRequestManagerFactory.getLinkRequestManager().getAddresses(transmitterDatapoint.getId());
		// Radio transmitters reuse their first existing address or get a new one, and nothing is
		// cached for them.
		if (this.channelUtils.isRf(transmitterChannel)) {
			if (CollectionUtils.isNullOrEmpty(addresses)) {
				transmitterAddress = this.generateGroupAddress(transmitterChannel, transmitterDatapoint);
			} else {
				transmitterAddress = addresses.iterator().next();
			}
		} else if (!this.channelUtils.isDomovea(transmitterChannel)) {
			// Wired non-Domovea transmitters first look for an address already serving exactly
			// this receiver set. The called method throws when linkedDatapointIds is null or
			// empty.
			transmitterAddress = this.getExistingOutputDatapointAddressForIds(transmitterChannel, transmitterDatapoint, linkedDatapointIds);

			if (transmitterAddress == null) {
				if (CollectionUtils.isNullOrEmpty(addresses)) {
					transmitterAddress = this.generateGroupAddress(transmitterChannel, transmitterDatapoint);
				} else {
					transmitterAddress = addresses.iterator().next();
				}
				// The chosen address is recorded for this receiver set. For example, if a first
				// call for receivers {5,7} generates address A, a later transmitter linked to
				// {5,7} gets A from the map.
				this.addAddressToReceiversAssociation(linkedDatapointIds, transmitterAddress);
			}
		} else {
			// Domovea transmitters keep their unique address only while a single transmitter uses
			// it; otherwise a fresh address is generated.
			transmitterAddress = this.getDomoveaDatapointAddress(transmitterDatapoint);
			if (transmitterAddress == null) {
				transmitterAddress = this.generateGroupAddress(transmitterChannel, transmitterDatapoint);
			}
		}

		return transmitterAddress;
	}

	@Override
	public synchronized GroupAddress getReceiverAddress(DataPoint transmitterDatapoint, GroupAddress transmitterAddress, Channel receiverChannel,
			DataPoint receiverDatapoint, Set<Long> linkedReceiverDatapointIds) throws AddressingException {

		GroupAddress receiverAddress = null;

		// When the link crosses media, the receiver needs a translated address; on the same medium
		// it shares the transmitter's address unchanged.
		if (this.channelUtils.isTpRfLink(transmitterAddress, receiverChannel)) {
			receiverAddress = this.getTranslation(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint, linkedReceiverDatapointIds);
		} else {
			receiverAddress = transmitterAddress;
		}

		return receiverAddress;
	}

	private GroupAddress getTranslation(DataPoint transmitterDatapoint, GroupAddress transmitterAddress, Channel receiverChannel, DataPoint receiverDatapoint, Set<Long> linkedReceiverDatapointIds)
			throws AddressingException {

		if (this.channelUtils.isRf(receiverChannel)) {
			// wires -> radio
			return this.getTpToRfTranslation(transmitterAddress);
		} else {
			// radio -> wires
			return this.getRfToTpTranslation(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint, linkedReceiverDatapointIds);
		}
	}

	private GroupAddress getRfToTpTranslation(DataPoint transmitterDatapoint, GroupAddress transmitterAddress, Channel receiverChannel, DataPoint receiverDatapoint,
			Set<Long> linkedReceiverDatapointIds) throws AddressingException {

		// An existing translation of the transmitter address takes priority over any lookup or
		// generation.
		GroupAddress receiverAddress = this.linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(transmitterAddress);

		if (receiverAddress == null) {
			// Domovea transmitters get a freshly generated receiver address, and that address is
			// not cached.
			if (this.channelUtils.isDomovea(this.channelUtils.getChannel(transmitterDatapoint.getId()))) {

				receiverAddress = this.generateGroupAddress(receiverChannel, receiverDatapoint);
			} else {

				// Other transmitters reuse an address already serving this receiver set. If none
				// is found, they generate one and cache it for the set.
				receiverAddress = this.getAddressForDatapointIds(transmitterDatapoint, linkedReceiverDatapointIds);

				if (receiverAddress == null) {
					receiverAddress = generateGroupAddress(receiverChannel, receiverDatapoint);
					this.addAddressToReceiversAssociation(linkedReceiverDatapointIds, receiverAddress);
				}
			}
		}

		return receiverAddress;
	}

	private GroupAddress getTpToRfTranslation(GroupAddress transmitterAddress) throws AddressingException {

		// Without a coupler no serial number is available, so the translation fails with an
		// AddressingException rather than producing a partial address.
		if (this.knxCouplerService.getCoupler() == null) {
			throw new AddressingException("No coupler to create translation");
		}

		// The extended address keeps the wired address value and adds the coupler's serial number.
		return new ExtendedGroupAddress(transmitterAddress.getAddress(), this.knxCouplerService.getCoupler().getSerialNumber());
	}

	private GroupAddress generateGroupAddress(Channel channel, DataPoint datapoint) throws AddressingException {
		if (datapoint == null) {
			return null;
		}
		Integer dataPointOffset = null;
		SerialNumber serialNumber = null;
		// Only RfSec channels pass a datapoint offset and product serial number. For every other
		// channel both are null and the repository works from the media type and product profile
		// alone.
		if (this.channelUtils.isRfSec(channel)) {
			dataPointOffset = this.channelUtils.getDatapointOffset(channel.getId(), datapoint.getId());
			serialNumber = channel.getProductSerialNumber();
		}
		MediaType mediaType = channel.getMediaType();
		ProductProfile productProfile = channel.getProductProfile();
		return this.groupAddressRepository.generateAddress(mediaType, productProfile, dataPointOffset, serialNumber);
	}

	@Override
	public synchronized GroupAddress getExistingOutputDatapointAddressForIds(Channel channel, DataPoint outputDatapoint, Set<Long> inputDatapointIdsToMatch)
			throws AddressingException {
		GroupAddress result = null;
		// All three arguments are required, and an empty id set counts as bad input.
		if (channel == null || outputDatapoint == null || CollectionUtils.isNullOrEmpty(inputDatapointIdsToMatch)) {
			throw new AddressingException("bad parameters ", AddressingExceptionCode.UNKNOWN_ERROR);
		} else if (this.channelUtils.isDomovea(channel)) {
			return this.getDomoveaDatapointAddress(outputDatapoint);
		} else {
			// Wired auto-link datapoints must already hold an address, or
			// getAutoLinkDatapointAddress throws. Radio channels skip this check.
			if (!this.channelUtils.isRf(channel) && this.channelUtils.isAutoLink(outputDatapoint)) {
				result = this.getAutoLinkDatapointAddress(outputDatapoint);
			}
			return result == null ? this.getAddressForDatapointIds(outputDatapoint, inputDatapointIdsToMatch) : result;
		}
	}

	private GroupAddress getDomoveaDatapointAddress(DataPoint outputDatapoint) throws AddressingException {

		GroupAddress address = this.linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(outputDatapoint.getId());

		// The address is kept only while one transmitter uses it; otherwise null is returned so
		// callers generate a new one.
		if (this.channelUtils.isAddressUsedByOneUniqueTransmitter(address)) {
			return address;
		} else {
			return null;
		}
	}

	private GroupAddress getAutoLinkDatapointAddress(DataPoint outputDatapoint) throws AddressingException {
		Collection<GroupAddress> addresses = this.linkRequestManagerFactory.getLinkRequestManager().getAddresses(outputDatapoint.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			return addresses.iterator().next();
		} else {
			throw new AddressingException("autolink datapoint " + outputDatapoint.getId() + " does not have an address", AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	private GroupAddress getAddressForDatapointIds(DataPoint outputDatapoint, Set<Long> inputDatapointIdsToMatch) throws AddressingException {
		// A cached entry is returned whichever transmitter asks. On a miss, the links are
		// searched, and that search may fill the cache.
		if (datapointSetTpAddressMap.containsKey(inputDatapointIdsToMatch)) {
			return datapointSetTpAddressMap.get(inputDatapointIdsToMatch);
		} else {
			return this.findAddressForReceiverIds(outputDatapoint.getId(), inputDatapointIdsToMatch);
		}
	}

	/**
	 * Takes the first receiver in the set's iteration order and walks the other transmitters
	 * linked to it, skipping Domovea ones and the transmitter itself. A transmitter whose linked
	 * ids equal the receiver set lends its address. For example, with receivers {5,7}, if receiver
	 * 5 is also linked to transmitter 9 and 9 links to {5,7}, then 9's address is reused; if 9
	 * links to {5,7,8}, it is not.
	 */
	private GroupAddress findAddressForReceiverIds(Long transmitterId, Set<Long> receiverIdsToMatch) throws AddressingException {
		if ((transmitterId == null) || CollectionUtils.isNullOrEmpty(receiverIdsToMatch)) {
			return null;
		} else {
			Long firstReceiverId = receiverIdsToMatch.iterator().next();
			Collection<Link> linksToFirstReceiver = this.linkUtils.getLinksOfDatapoint(firstReceiverId);
			Collection<Long> firstReceiverLinkedTransmitterIds = this.linkUtils.getLinkedDatapointIds(linksToFirstReceiver, firstReceiverId);
			for (Long firstReceiverLinkedTransmitterId : firstReceiverLinkedTransmitterIds) {
				Channel channel = this.channelUtils.getChannel(firstReceiverLinkedTransmitterId);
				if (!this.channelUtils.isDomovea(channel)) {
					if (!transmitterId.equals(firstReceiverLinkedTransmitterId)) {
						Collection<Link> linksFromFirstReceiverLinkedTransmitter = this.linkUtils.getLinksOfDatapoint(firstReceiverLinkedTransmitterId);
						Collection<Long> firstReceiverLinkedTransmitterReceiverIds = this.linkUtils.getLinkedDatapointIds(linksFromFirstReceiverLinkedTransmitter,
								firstReceiverLinkedTransmitterId);

						if (receiverIdsToMatch.equals(firstReceiverLinkedTransmitterReceiverIds)) {
							GroupAddress addressForReceiverIds = findTpAddress(linksFromFirstReceiverLinkedTransmitter);
							// findTpAddress may return null, and addAddressToReceiversAssociation
							// then stores nothing.
							this.addAddressToReceiversAssociation(receiverIdsToMatch, addressForReceiverIds);
							return addressForReceiverIds;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first non-extended address found, checking each link's input address before its
	 * output address. It returns null when the collection is empty or every address is extended.
	 */
	private GroupAddress findTpAddress(Collection<Link> linksFromFirstReceiverLinkedTransmitter) {
		for (Link link : linksFromFirstReceiverLinkedTransmitter) {
			if (!(link.getInputGroupAddress() instanceof ExtendedGroupAddress)) {
				return link.getInputGroupAddress();
			} else if (!(link.getOutputGroupAddress() instanceof ExtendedGroupAddress)) {
				return link.getOutputGroupAddress();
			}
		}

		return null;
	}

	private void addAddressToReceiversAssociation(Set<Long> ids, GroupAddress groupAddress) throws AddressingException {
		// Null and extended addresses are never cached, which keeps the map holding only
		// non-extended addresses.
		if (groupAddress == null || groupAddress instanceof ExtendedGroupAddress) {
			return;
		}
		// Removing the address from any other set first keeps it mapped to a single receiver set.
		// removeAddress is synchronized and reentrant, so calling it from the synchronized callers
		// is allowed.
		this.removeAddress(groupAddress);

		this.datapointSetTpAddressMap.put(ids, groupAddress);
	}

	@Override
	public synchronized GroupAddress getAddressToOptimize(Channel channel, DataPoint datapoint, Channel linkedChannel, GroupAddress groupAddress) {
		GroupAddress addressToOptimize = null;

		// For a radio output datapoint linked across media, this returns the coupler's first
		// translation of the address; in every other case it returns the address as given.
		boolean isTpRfLink = !this.channelUtils.isSameMedia(linkedChannel, channel);
		if (isTpRfLink && this.channelUtils.isRf(channel) && datapoint.isOutput()) {
			addressToOptimize = this.knxCouplerService.getFirstTranslation(groupAddress);
		} else {
			addressToOptimize = groupAddress;
		}

		return addressToOptimize;
	}

	// ////////// Bind methods ///////////////

	/**
	 * @param groupAddressRepository
	 *            the groupAddressRepository to set
	 */
	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	/**
	 * The field is cleared only when the departing instance is the bound one, so a late unbind of
	 * a replaced service does not null its successor.
	 */
	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (this.groupAddressRepository == repository) {
			this.groupAddressRepository = null;
		}
	}

	/**
	 * @param channelUtils
	 *            the channelUtils to set
	 */
	protected void bindChannelUtils(ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	protected void unbindChannelUtils(ChannelUtils utils) {
		if (this.channelUtils == utils) {
			this.channelUtils = null;
		}
	}

	/**
	 * @param linkUtils
	 *            the linkUtils to set
	 */
	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils utils) {
		if (this.linkUtils == utils) {
			this.linkUtils = null;
		}
	}

	/**
	 * @param knxCouplerService
	 *            the knxCouplerService to set
	 */
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService service) {
		if (this.knxCouplerService == service) {
			this.knxCouplerService = null;
		}
	}

	/**
	 * @param linkRequestManagerFactory
	 *            the linkRequestManagerFactory to set
	 */
	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	/**
	 * Same rule as the other unbind methods: only the currently bound manager is cleared.
	 */
	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}
	}

}
