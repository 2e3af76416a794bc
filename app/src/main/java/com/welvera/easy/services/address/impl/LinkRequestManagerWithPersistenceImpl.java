/*
 * Collects link requests in memory and sends them together on flush: adding or removing a group
 * address on a datapoint, and writing or removing an address translation. A
 * ModifiedAddressesCacherImpl holds the pending view of datapoint addresses and translations. A
 * request is queued only when that cacher reports an actual change. Flush optimizes the collected
 * set, drops requests for excluded channels and checks product capacity. It then sends what is
 * left and persists the whole optimized set. Afterwards it always clears the set and posts an
 * overflow-prediction event. The query methods answer from the same cacher, so they reflect
 * changes that have not yet been flushed.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.CouplerRequestFactory;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.requestresponse.LinkRequestFactory;
import com.welvera.easy.services.address.LinkRequestManagerWithPersistence;
import com.welvera.easy.services.channel.ChannelAddressPersister;
import com.welvera.easy.services.channel.GroupLinkPersister;
import com.welvera.easy.services.channel.ModifiedAddressesCacher;
import com.welvera.easy.services.channel.impl.ModifiedAddressesCacherImpl;
import com.welvera.easy.services.link.LinkRequestsOptimizerService;
import com.welvera.easy.services.link.ProductCapacityService;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests are collected and sent together when {@link #flush()} is called
 * 
 */
public class LinkRequestManagerWithPersistenceImpl extends
		AbstractLinkRequestManager implements LinkRequestManagerWithPersistence {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private GroupLinkPersister groupLinkPersister;

	private LinkRequestsOptimizerService linkRequestsOptimizerService;

	private EventAdmin eventAdmin;

	private LinkUtils linkUtils;

	/**
	 * A set backed by ConcurrentHashMap, so an equal request added twice is kept once. It is
	 * emptied in flush's finally block and by clean.
	 */
	private Collection<Request> linkRequests;

	/**
	 * Created in the constructor. Its boolean or previous-value results decide whether each add or
	 * remove produces a request.
	 */
	private ModifiedAddressesCacher modifiedAddressesCacher;

	public LinkRequestManagerWithPersistenceImpl(
			KnxCouplerService knxCouplerService,
			GroupAddressRepository groupAddressRepository,
			RequestManager requestManager,
			ChannelAddressPersister channelAddressPersister,
			ProductCapacityService productCapacityService,
			ChannelDAO channelDao, GroupLinkPersister groupLinkPersister,
			

			LinkRequestsOptimizerService linkRequestsOptimizerService,

			EventAdmin eventAdmin, LinkUtils linkUtils) {
		super(knxCouplerService, groupAddressRepository, requestManager,
				channelAddressPersister, productCapacityService);
		this.groupLinkPersister = groupLinkPersister;

		this.linkRequestsOptimizerService = linkRequestsOptimizerService;

		this.eventAdmin = eventAdmin;
		this.linkUtils = linkUtils;
		linkRequests = Collections
				.newSetFromMap(new ConcurrentHashMap<Request, Boolean>());
		modifiedAddressesCacher = new ModifiedAddressesCacherImpl(channelDao,
				knxCouplerService);
	}

	/**
	 * Drops all pending requests and releases the cacher by setting the field to null; the null
	 * checks make a second call do nothing.
	 */
	protected void clean() {
		if (linkRequests != null) {
			linkRequests.clear();
		}
		if (modifiedAddressesCacher != null) {
			modifiedAddressesCacher.clean();
			modifiedAddressesCacher = null;
		}
	}

	/**
	 * Channel addresses are persisted before group links; an AddressingException from either
	 * reaches flush and is rethrown as PERSISTANCE_ERROR.
	 */
	private void persist(Collection<Request> requests)
			throws AddressingException {
		channelAddressPersister.persist(requests);
		groupLinkPersister.persist(requests);
	}

	protected void flush() throws GroupLinkException {
		// A null channel id collection means no request is filtered out.
		flush(null);
	}

	/**
	 * The optimized set is filtered, capacity is checked on the filtered requests only, and the
	 * filtered requests are sent. The full optimized set is then persisted, so requests dropped
	 * for the given channels are persisted without being sent. If capacity is refused, nothing is
	 * sent or persisted, but the pending set is still cleared.
	 */
	protected void flush(Collection<Long> channelIds)
			throws GroupLinkException {
		Collection<Request> optimizedrequests;
		Long fullProductId = null;
		try {
			// With nothing pending, fullProductId stays null, and the finally block still posts an
			// event with the overflow flag false.
			if (!CollectionUtils.isNullOrEmpty(linkRequests)) {
				optimizedrequests = linkRequestsOptimizerService
						.optimize(linkRequests);
				Collection<Request> filteredRequests = filter(
						optimizedrequests, channelIds);
				fullProductId = productCapacityService
						.hasEnoughSpace(filteredRequests);
				if (fullProductId == null) {
					// Sending happens before persisting; if addRequests throws, persist is skipped
					// and the error becomes PERSISTANCE_ERROR.
					requestManager.addRequests(filteredRequests);
					persist(optimizedrequests);
				}
			}

		} catch (AddressingException | RequestResponseException e) {
			throw new GroupLinkException(e,
					GroupLinkExceptionCode.PERSISTANCE_ERROR);
		} finally {
			// Clearing in finally means pending requests are dropped after a failure or a capacity
			// refusal as well, not only after a successful send.
			linkRequests.clear();
			sendOverflowEvent(fullProductId);
		}
	}

	/**
	 * The event carries a boolean overflow flag and the refusing product id. For example, a null
	 * id gives flag false and product.id null, while id 12 gives flag true and product.id 12.
	 */
	private void sendOverflowEvent(Long productIdWithNotEnoughSpace) {
		Map<String, Object> params = new HashMap<>();
		params.put(LinkConstants.IS_OVERFLOW.getValue(),
				productIdWithNotEnoughSpace != null);
		params.put("product.id",
				productIdWithNotEnoughSpace);
		eventAdmin.postEvent(new Event(
				LinkConstants.GROUP_LINK_OVERFLOW_PREDICTION.getValue(), params));
	}

	/**
	 * Excludes requests whose "channelid" property is in channelIds. For example, channelIds {5}
	 * with requests for channels 5 and 7 keeps only the one for 7. A null or empty channelIds
	 * returns the input collection itself.
	 */
	private Collection<Request> filter(Collection<Request> requests,
			Collection<Long> channelIds) {
		if (CollectionUtils.isNullOrEmpty(channelIds)) {
			return requests;
		}
		Collection<Request> filtered = new ArrayList<>();
		for (Request request : requests) {
			if (!channelIds.contains(request.getProperty("channelid"))) {
				filtered.add(request);
			}
		}
		return filtered;
	}

	@Override
	public void removeTranslation(Long datapointId, Long productId)
			throws AddressingException {
		// Only the first cached address of the datapoint is used; a datapoint with no cached
		// address queues nothing.
		Collection<GroupAddress> addressSet = modifiedAddressesCacher
				.getAddresses(datapointId);
		if (!CollectionUtils.isNullOrEmpty(addressSet)) {
			removeTranslation(addressSet.iterator().next(), productId);
		}
	}

	@Override
	public void removeTranslation(GroupAddress address, Long productId)
			throws AddressingException {
		// A null result means the cacher had no translation for this address, so no remove request
		// is queued.
		GroupAddress removedTranslation = modifiedAddressesCacher
				.removeTranslation(address);
		if (removedTranslation != null) {
			Request request = null;
			// The translation request always takes the extended address first. When the given
			// address is not an ExtendedGroupAddress, the removed translation is cast and used as
			// the first argument instead.
			if (address instanceof ExtendedGroupAddress) {
				request = CouplerRequestFactory.createTranslationRequest(
						(ExtendedGroupAddress) address, removedTranslation,
						"removeTranslation", productId);
			} else {
				request = CouplerRequestFactory.createTranslationRequest(
						(ExtendedGroupAddress) removedTranslation, address,
						"removeTranslation", productId);
			}
			linkRequests.add(request);
		}
	}

	private void addTranslation(ExtendedGroupAddress rfGroupAddress,
			GroupAddress tpGroupAddress, Request request)
			throws AddressingException {
		GroupAddress translationAddress = this.modifiedAddressesCacher
				.putTranslation(rfGroupAddress, tpGroupAddress);
		// A request is queued when the cacher had no previous translation or a different one.
		// Writing the same translation again adds nothing.
		if (translationAddress == null
				|| !translationAddress.equals(tpGroupAddress)) {
			linkRequests.add(request);
		}
	}

	private void removeAddressFromDatapoint(GroupAddress groupAddress,
			DataPoint dp, Request request) throws AddressingException {
		// Only a null address is rejected here, despite the wording of the message.
		if (groupAddress == null) {
			throw new AddressingException(
					"bad parameters. Expecting output datapoint",
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
		// The remove request is queued only if the cacher actually held this address on the
		// datapoint; otherwise the call is just logged at info level.
		boolean isRemoved = modifiedAddressesCacher.removeAddressToDatapoint(
				dp.getId(), groupAddress);
		if (isRemoved) {
			linkRequests.add(request);
		} else {
			logger.info(
					"removal of address impossible as address {} is not on datapoint {}",
					groupAddress.getAddress(), dp.getId());
		}
	}

	private void addAddressToDatapoint(Channel channel, DataPoint dp,
			GroupAddress groupAddress, Request request)
			throws AddressingException {
		if (channel != null && dp != null && groupAddress != null) {
			// The add request is queued only when the cacher reports the address as newly added,
			// so repeating the same add queues nothing.
			boolean isAdded = modifiedAddressesCacher
					.addAddressToDatapoint(dp.getId(), groupAddress);
			if (isAdded) {
				linkRequests.add(request);
			}
		} else {
			throw new AddressingException("bad parameters",
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	@Override
	public void removeAddressFromDatapoint(GroupAddress groupAddress,
			Channel channel, DataPoint dp) throws AddressingException {
		if (dp == null) {
			throw new AddressingException("null datapoint");
		}
		if (groupAddress == null) {
			throw new AddressingException("null groupAddress");
		}
		if (channel == null) {
			throw new AddressingException("null channel");
		}

		Request createRemoveGroupAddressRequest = LinkRequestFactory
				.createRemoveGroupAddressRequest(channel, dp.getDptNumber(),
						dp.getCatalogId(), groupAddress);
		removeAddressFromDatapoint(groupAddress, dp,
				createRemoveGroupAddressRequest);
	}

	@Override
	public void addAddressToDatapoint(Channel channel, DataPoint dp,
			GroupAddress groupAddress) throws AddressingException {
		if (dp == null) {
			throw new AddressingException("null datapoint");
		}
		if (groupAddress == null) {
			throw new AddressingException("null groupAddress");
		}
		if (channel == null) {
			throw new AddressingException("null channel");
		}

		Request createAddGroupAddress = LinkRequestFactory
				.createAddGroupAddress(channel, dp.getDptNumber(),
						dp.getCatalogId(), groupAddress);
		addAddressToDatapoint(channel, dp, groupAddress, createAddGroupAddress);
	}

	@Override
	public void addTranslation(ExtendedGroupAddress rfGroupAddress,
			GroupAddress tpGroupAddress, Long productId)
			throws AddressingException {
		if (rfGroupAddress == null) {
			throw new AddressingException("null rfGroupAddress");
		}
		if (tpGroupAddress == null) {
			throw new AddressingException("null tpGroupAddress");
		}
		if (productId == null) {
			throw new AddressingException("null productId");
		}
		Request request = CouplerRequestFactory.createTranslationRequest(
				rfGroupAddress, tpGroupAddress, "writeTranslation", productId);
		addTranslation(rfGroupAddress, tpGroupAddress, request);
	}

	/**
	 * Always add a translation for RF Channel
	 */
	@Override
	public void addTranslation(Channel channel, DataPoint dataPoint,
			GroupAddress groupAddress) throws AddressingException {
		// Only RF channels produce a translation; other media types return without change.
		if (MediaType.RF.equals(channel.getMediaType())) {
			ExtendedGroupAddress rfAddress = getRfAddress(dataPoint,
					groupAddress);
			GroupAddress tpAddress = getTpAddress(channel, dataPoint,
					groupAddress);
			addTranslation(rfAddress, tpAddress, channel.getProductId());
		}
	}

	@Override
	public void removeSupervisionAddressFromDatapoint(GroupAddress address,
			Channel channel, DataPoint dp) throws AddressingException {
		// This path does no null checks of its own; a null address is rejected by the private
		// removeAddressFromDatapoint.
		Request request = LinkRequestFactory
				.createRemoveSupervisionGroupAddressRequest(channel,
						dp.getDptNumber(), dp.getCatalogId(), address);

		removeAddressFromDatapoint(address, dp, request);
	}

	@Override
	public void addAddressToDatapointWithTranslation(Channel channel,
			DataPoint dataPoint, GroupAddress groupAddress,
			String requestType) throws AddressingException {
		// A null or non-input/non-output datapoint returns silently, before any translation or
		// address request is built.
		if (dataPoint == null
				|| (!dataPoint.isInput() && !dataPoint.isOutput())) {
			return;
		}
		// The address attached to the datapoint is groupAddressToAdd, while the translation below
		// is computed from the original groupAddress.
		GroupAddress groupAddressToAdd = getGroupAddressToAdd(channel,
				dataPoint, groupAddress);
		addTranslation(channel, dataPoint, groupAddress);
		addAddressToDatapoint(
				channel,
				dataPoint,
				groupAddressToAdd,
				getAddGroupAddressRequest(channel, dataPoint, requestType,
						groupAddressToAdd));
	}

	@Override
	public Collection<GroupAddress> getAddresses(Long datapointId) {
		return this.modifiedAddressesCacher.getAddresses(datapointId);
	}

	@Override
	public GroupAddress getFirstTranslation(GroupAddress address) {
		return this.modifiedAddressesCacher.getFirstTranslation(address);
	}

	@Override
	public boolean isAddressStillUsed(GroupAddress address) {
		// An address counts as still used if it is a supervision address or if any transmitter in
		// the cacher still carries it.
		if (!groupAddressRepository.isASupervisionGroupAddress(address)
				&& CollectionUtils.isNullOrEmpty(this.modifiedAddressesCacher
						.getTransmittersWithAddress(address))) {
			return false;
		}
		return true;
	}

	@Override
	public GroupAddress getUniqueAddress(Long datapointId) {
		Collection<GroupAddress> addresses = getAddresses(datapointId);
		if (CollectionUtils.isNullOrEmpty(addresses)) {
			return null;
		}
		// With several addresses, the first one from the collection's iteration order is returned
		// and an error is logged.
		if (addresses.size() == 1) {
			return addresses.iterator().next();
		}
		logger.error("datapoint {} has more than one address. Returns first one",
				datapointId);
		return addresses.iterator().next();
	}

	@Override
	public boolean isTpToRfTranslationStillUsed(GroupAddress address,
			Collection<Link> removedLinks) {
		// Only links between different media are checked. The transmitter side is the input
		// channel's datapoint when it is an output, otherwise the datapoint linked to it when that
		// one is an output. The method returns true as soon as that transmitter's unique address
		// equals the given address.
		Collection<Link> linksWithGroupAddress = linkUtils
				.getRemainingLinksWithAddress(address, removedLinks);
		for (Link link : linksWithGroupAddress) {

			if (linkUtils.isNotSameMedia(link)) {
				GroupAddress transmitterAddress = null;
				DataPoint inputChannelDatapoint = linkUtils
						.getInputChannelDatapoint(link);
				if (inputChannelDatapoint != null
						&& inputChannelDatapoint.isOutput()) {
					transmitterAddress = getUniqueAddress(inputChannelDatapoint
							.getId());
				} else {
					DataPoint outputChannelDatapoint = linkUtils
							.getLinkedDatapoint(link, inputChannelDatapoint);
					if (outputChannelDatapoint != null
							&& outputChannelDatapoint.isOutput()) {
						transmitterAddress = getUniqueAddress(outputChannelDatapoint
								.getId());
					}
				}

				if (transmitterAddress != null
						&& transmitterAddress.equals(address)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Collection<Link> getRemainingLinksOfReceiverWithAddress(
			DataPoint receiverDatapoint, GroupAddress receiverAddress,
			Collection<Link> removedLinks) {
		Collection<Link> remainingLinksWithReceiver = new ArrayList<>();

		// A null receiver address returns an empty list without consulting linkUtils.
		if (receiverAddress == null) {
			return remainingLinksWithReceiver;
		}
		Collection<Link> remainingLinksWithDatapoint = linkUtils
				.getRemainingLinksOfTransmitterWithAddress(receiverDatapoint,
						receiverAddress, removedLinks);
		for (Link link : remainingLinksWithDatapoint) {
			// A link is kept only if the transmitter's current address, translated when needed,
			// equals receiverAddress.
			GroupAddress modifiedReceiverAddress = getModifiedReceiverAddress(
					receiverDatapoint, receiverAddress, link);
			if (receiverAddress.equals(modifiedReceiverAddress)) {
				remainingLinksWithReceiver.add(link);
			}
		}
		return remainingLinksWithReceiver;
	}

	private GroupAddress getModifiedReceiverAddress(
			DataPoint receiverDatapoint, GroupAddress receiverAddress, Link link) {
		DataPoint transmitter = linkUtils.getLinkedDatapoint(link,
				receiverDatapoint);
		if (transmitter == null) {
			return null;
		}
		GroupAddress currentReceiverAddress = getUniqueAddress(transmitter
				.getId());
		// When the transmitter's address is of a different class than receiverAddress, its first
		// translation is compared instead. A transmitter with no linked datapoint or no address
		// yields null, so its link is not kept.
		if (currentReceiverAddress != null
				&& !currentReceiverAddress.getClass().equals(
						receiverAddress.getClass())) {
			currentReceiverAddress = getFirstTranslation(currentReceiverAddress);
		}
		return currentReceiverAddress;
	}

	@Override
	public Collection<DataPoint> getTransmittersWithAddress(
			GroupAddress groupAddress) {
		return modifiedAddressesCacher.getTransmittersWithAddress(groupAddress);
	}
}
