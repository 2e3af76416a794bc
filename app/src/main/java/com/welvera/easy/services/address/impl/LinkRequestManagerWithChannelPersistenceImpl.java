/*
 * Queues link requests for a channel's datapoints one at a time, with no batching or cache. Each
 * public method checks that its arguments are non-null and builds one request: remove address, add
 * address, or, on RF channels only, write translation. It then passes the request to addRequest.
 * addRequest checks product capacity for that single request, persists the channel addresses and
 * hands the request to the request manager at once, so every call is its own capacity check and
 * send.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.knx.coupler.CouplerRequestFactory;
import com.welvera.easy.requestresponse.LinkRequestFactory;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Arrays;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * An implmentation with channel persistence but without cache
 */
@Component
@Service(LinkRequestManagerWithChannelPersistence.class)
public class LinkRequestManagerWithChannelPersistenceImpl extends
		AbstractLinkRequestManager implements
		LinkRequestManagerWithChannelPersistence {

	@Override
	public void removeAddressFromDatapoint(GroupAddress groupAddress,
			Channel channel, DataPoint datapoint) throws AddressingException {
		// Validation runs before anything is built, so a null argument throws without queuing or
		// persisting anything.
		checkParameters(groupAddress, channel, datapoint);
		Request removeGroupAddressRequest = LinkRequestFactory
				.createRemoveGroupAddressRequest(channel,
						datapoint.getDptNumber(), datapoint.getCatalogId(),
						groupAddress);
		addRequest(removeGroupAddressRequest);
	}

	@Override
	public void addAddressToDatapointWithTranslation(Channel channel,
			DataPoint dataPoint, GroupAddress groupAddress, String requestType)
			throws AddressingException {
		checkParameters(groupAddress, channel, dataPoint);
		// A datapoint that is neither input nor output gets nothing, not even the translation
		// request.
		if (!dataPoint.isInput() && !dataPoint.isOutput()) {
			return;
		}

		// The translation is queued first and goes through its own capacity check and persist. If
		// the address request below is then refused for space, the translation request has already
		// been persisted and sent.
		addTranslation(channel, dataPoint, groupAddress);

		GroupAddress groupAddressToAdd = getGroupAddressToAdd(channel,
				dataPoint, groupAddress);

		addRequest(getAddGroupAddressRequest(channel, dataPoint, requestType,
				groupAddressToAdd));

	}

	@Override
	public void addTranslation(Channel channel, DataPoint dataPoint,
			GroupAddress groupAddress) throws AddressingException {
		checkParameters(groupAddress, channel, dataPoint);

		// Only RF channels get a translation request; for any other media type this method does
		// nothing beyond validation.
		if (MediaType.RF.equals(channel.getMediaType())) {

			ExtendedGroupAddress rfAddress = getRfAddress(dataPoint,
					groupAddress);

			GroupAddress tpAddress = getTpAddress(channel, dataPoint,
					groupAddress);

			Request request = CouplerRequestFactory.createTranslationRequest(
					rfAddress, tpAddress, "writeTranslation",
					channel.getProductId());
			addRequest(request);
		}
	}

	private void checkParameters(GroupAddress groupAddress, Channel channel,
			DataPoint datapoint) throws AddressingException {
		// All three arguments are required; any null throws with the generic "bad parameters"
		// message.
		if (datapoint == null || groupAddress == null || channel == null) {
			throw new AddressingException("bad parameters");
		}
	}

	/**
	 * Capacity is checked for this single request. A non-null result from hasEnoughSpace refuses it
	 * with an AddressingException, without persisting or sending. The persist call runs before
	 * queuing, so a RequestResponseException arrives after the persist.
	 */
	private void addRequest(Request request) throws AddressingException {
		List<Request> requestAsList = Arrays.asList(request);

		// A null result from hasEnoughSpace means the product can take the request; a non-null
		// result refuses it.
		if (productCapacityService.hasEnoughSpace(requestAsList) == null) {
			channelAddressPersister.persist(requestAsList);
			try {
				requestManager.addRequest(request);
			} catch (RequestResponseException e) {
				throw new AddressingException(e,
						AddressingExceptionCode.UNKNOWN_ERROR);
			}
		} else {
			throw new AddressingException("not enough space on product");
		}
	}
}
