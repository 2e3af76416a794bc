/*
 * Shared helpers for link request managers: they choose the group address a channel's data point
 * should use and wrap it into an add-group-address request. Collaborators arrive either through
 * the full constructor or through the bind and unbind methods, and every helper reads them from
 * the protected fields, so those fields must be set before a helper that uses them runs.
 * getGroupAddressToAdd supplies the address for getAddGroupAddressRequest; for non-TP channels it
 * goes through getRfAddress, which may stamp the coupler's serial number onto the address.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.requestresponse.LinkRequestFactory;
import com.welvera.easy.services.channel.ChannelAddressPersister;
import com.welvera.easy.services.link.ProductCapacityService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component
public abstract class AbstractLinkRequestManager {

	@Reference
	protected KnxCouplerService knxCouplerService;

	@Reference
	protected GroupAddressRepository groupAddressRepository;

	@Reference
	protected RequestManager requestManager;

	@Reference
	protected ChannelAddressPersister channelAddressPersister;

	@Reference
	protected ProductCapacityService productCapacityService;

	public AbstractLinkRequestManager() {
	}

	/**
	 * Builds the manager with all five collaborators at once, without going through the bind
	 * methods.
	 */
	public AbstractLinkRequestManager(KnxCouplerService knxCouplerService, GroupAddressRepository groupAddressRepository,
			RequestManager requestManager, ChannelAddressPersister channelAddressPersister,
			ProductCapacityService productCapacityService) {
		this.knxCouplerService = knxCouplerService;
		this.groupAddressRepository = groupAddressRepository;
		this.requestManager = requestManager;
		this.channelAddressPersister = channelAddressPersister;
		this.productCapacityService = productCapacityService;
	}

	protected Request getAddGroupAddressRequest(Channel channel, DataPoint dataPoint, String requestType,
			GroupAddress groupAddressToAdd) throws AddressingException {
		Request request = null;
		// Only the two request type strings compared here produce a request; any other value,
		// including null, leaves the result null, so callers must check it.
		if ("addGroupAddressSupervision".equals(requestType)) {
			// Add to supervision
			request = LinkRequestFactory.createAddSupervisionGroupAddress(channel, dataPoint.getDptNumber(),
					dataPoint.getCatalogId(), groupAddressToAdd);
		} else if ("addGroupAddress".equals(requestType)) {
			request = LinkRequestFactory.createAddGroupAddress(channel, dataPoint.getDptNumber(),
					dataPoint.getCatalogId(), groupAddressToAdd);
		}
		return request;
	}

	protected GroupAddress getGroupAddressToAdd(Channel channel, DataPoint dataPoint, GroupAddress groupAddress)
			throws AddressingException {
		GroupAddress groupAddressToAdd = null;
		// TP channels use the given address unchanged; any other media type, including a null one,
		// goes through getRfAddress.
		if (MediaType.TP.equals(channel.getMediaType())) {
			groupAddressToAdd = groupAddress;
		} else {
			groupAddressToAdd = getRfAddress(dataPoint, groupAddress);
		}
		return groupAddressToAdd;
	}

	/**
	 * Input data points get a new extended address carrying the coupler's serial number; an output
	 * data point must already be given an ExtendedGroupAddress, since the cast fails otherwise. A
	 * data point that is neither input nor output yields null.
	 */
	protected ExtendedGroupAddress getRfAddress(DataPoint dataPoint, GroupAddress groupAddress) {
		ExtendedGroupAddress rfAddress = null;
		if (dataPoint.isInput()) {
			rfAddress = buildExtendedGroupAddressForInputDataPoint(groupAddress);
		} else if (dataPoint.isOutput()) {
			rfAddress = (ExtendedGroupAddress) groupAddress;
		}
		return rfAddress;
	}

	protected ExtendedGroupAddress buildExtendedGroupAddressForInputDataPoint(GroupAddress fixedGroupAddress) {
		// Needs knxCouplerService bound and returning a coupler; the new address keeps only the
		// raw address of the given one and adds this serial number.
		SerialNumber sn = knxCouplerService.getCoupler().getSerialNumber();
		return new ExtendedGroupAddress(fixedGroupAddress.getAddress(), sn);
	}

	protected GroupAddress getTpAddress(Channel channel, DataPoint dataPoint, GroupAddress groupAddress)
			throws AddressingException {
		GroupAddress tpAddress = null;
		if (dataPoint.isInput()) {
			tpAddress = groupAddress;
		} else if (dataPoint.isOutput()) {
			// For outputs, an existing translation of the address on the coupler wins, and only
			// without one is a fresh TP address generated for the channel's product profile.
			// Inputs keep the given address, and other data points get null.
			if (knxCouplerService.getFirstTranslation(groupAddress) != null) {
				tpAddress = knxCouplerService.getFirstTranslation(groupAddress);
			} else {
				tpAddress = groupAddressRepository.generateAddress(MediaType.TP, channel.getProductProfile(), null, null);
			}
		}
		return tpAddress;
	}

	// Service binding methods
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService service) {
		// Clears the field only when the service being removed is the one currently held, so an
		// unbind arriving after a replacement bind keeps the newer service; the other unbind
		// methods follow the same rule.
		if (knxCouplerService == service) {
			knxCouplerService = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (requestManager == manager) {
			requestManager = null;
		}
	}

	protected void bindChannelAddressPersister(ChannelAddressPersister channelAddressPersister) {
		this.channelAddressPersister = channelAddressPersister;
	}

	protected void unbindChannelAddressPersister(ChannelAddressPersister persister) {
		if (channelAddressPersister == persister) {
			channelAddressPersister = null;
		}
	}

	protected void bindProductCapacityService(ProductCapacityService productCapacityService) {
		this.productCapacityService = productCapacityService;
	}

	protected void unbindProductCapacityService(ProductCapacityService service) {
		if (productCapacityService == service) {
			productCapacityService = null;
		}
	}
}
