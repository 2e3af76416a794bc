/*
 * Builds the persisted link requests that add or remove a group address on a channel's
 * communication object, for LinkRequestProvider to execute. Each public factory starts from the
 * same shared builder. That builder copies the channel's product, address, profile, offset, object
 * index and data point details into request properties, and groups the request by media type,
 * product id and channel id. Each factory then sets only the request type and, for supervision
 * adds, a few overrides. The class holds no state and cannot be instantiated.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.common.MediaType;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.IgnoreMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

public class LinkRequestFactory {

	/**
	 * Passed to withRetry, and paired with ErrorMode.RETRY in the shared builder.
	 */
	private static final int LINK_REQUEST_NB_RETRY = 3;

	private LinkRequestFactory() {
	}

	private static RequestBuilder getRequestBuilder(Channel channel, Integer dptNumber, Integer dptCatalogId,
			GroupAddress groupAddress) {
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withPriority(1);
		requestBuilder.withRetry(LINK_REQUEST_NB_RETRY);

		// Groups requests per channel; LinkRequestProvider later reads the media id back out of
		// this group name to choose the link service.
		requestBuilder.withGroup(getGroup(channel));
		requestBuilder.withPersist(true);
		requestBuilder.withSkipDownloadableItem(false);
		requestBuilder.withPriorityGroup(1);

		requestBuilder.withProperty("productId", channel.getProductId());
		// The product address is taken from the channel context under product.address;
		// LinkRequestProvider rejects the request with a ValidationException when this,
		// groupAddress, datapoint or datapointCatalogId is null.
		requestBuilder.withProperty("individualAddress", channel.getContext().get("product.address"));
		requestBuilder.withProperty("productProfile", channel.getProductProfile().getIntValue());
		requestBuilder.withProperty("propertyId", channel.getPropertyId());
		requestBuilder.withProperty("baseOffset", channel.getBaseOffset());
		requestBuilder.withProperty("groupAddress", groupAddress.toString());
		requestBuilder.withProperty("groupAddressType", groupAddress.getType().name());

		requestBuilder.withProperty("datapoint", dptNumber);
		requestBuilder.withProperty("datapointCatalogId", dptCatalogId);
		requestBuilder.withProperty("objectIndex", channel.getObjectIndex());
		requestBuilder.withProperty("channelid", channel.getId());
		requestBuilder.withProperty("mediaType", channel.getMediaType().name());
		requestBuilder.withProperty("isInputChannel", channel.isInput());
		requestBuilder.withProperty("isOutputChannel", channel.isOutput());

		// When the channel has no data point for the catalog id, only datapointId is set to null
		// and the input and output data point flags are left out of the request.
		DataPoint dataPoint = channel.getDataPointByCatalogId(dptCatalogId);
		if (dataPoint != null) {
			requestBuilder.withProperty("isInputDataPoint", dataPoint.isInput());
			requestBuilder.withProperty("isOutputDataPoint", dataPoint.isOutput());
			requestBuilder.withProperty("datapointId", dataPoint.getId());
		} else {
			requestBuilder.withProperty("datapointId", null);
		}

		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		return requestBuilder;
	}

	public static Request createRemoveGroupAddressRequest(Channel channel, Integer dptNumber, Integer dptCatalogId, GroupAddress groupAddress) {
		RequestBuilder requestBuilder = getRequestBuilder(channel, dptNumber, dptCatalogId, groupAddress);
		requestBuilder.withType("removeGroupAddress");
		return requestBuilder.build();
	}

	public static Request createRemoveSupervisionGroupAddressRequest(Channel channel, Integer dptNumber,
			Integer dptCatalogId, GroupAddress groupAddress) {
		RequestBuilder requestBuilder = getRequestBuilder(channel, dptNumber, dptCatalogId, groupAddress);
		requestBuilder.withType("removeGroupAddressSupervision");
		return requestBuilder.build();
	}

	private static String getGroup(Channel channel) {
		MediaType mediaType = channel.getMediaType();
		// Ids go in this order, for example a channel 7 of product 12 gives {mediaType, "12",
		// "7"}, and EasyGroupFormatter joins them into one group name.
		String[] ids = { mediaType.toString(), String.valueOf(channel.getProductId()),
				String.valueOf(channel.getId()) };
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}

	public static Request createAddSupervisionGroupAddress(Channel channel, Integer dptNumber, Integer dptCatalogId,
			GroupAddress groupAddressToAdd) {
		RequestBuilder requestBuilder = getRequestBuilder(channel, dptNumber, dptCatalogId, groupAddressToAdd);
		// Raises the shared builder's priority of 1 to 100; the withSkipDownloadableItem and
		// withPersist calls below repeat values the shared builder already set.
		requestBuilder.withPriority(100);
		requestBuilder.withType("addGroupAddressSupervision");
		requestBuilder.withSkipDownloadableItem(false);
		// Stored by enum name, so the request carries CHANNEL_NO_MORE_EXISTS as a string property.
		requestBuilder.withProperty("IgnoreMode", IgnoreMode.CHANNEL_NO_MORE_EXISTS.name());
		requestBuilder.withPersist(true);
		return requestBuilder.build();
	}

	public static Request createAddGroupAddress(Channel channel, Integer dptNumber, Integer dptCatalogId,
			GroupAddress groupAddressToAdd) {
		RequestBuilder requestBuilder = getRequestBuilder(channel, dptNumber, dptCatalogId, groupAddressToAdd);
		// Localization channels get their own add type, which LinkRequestProvider executes through
		// the same add path as addGroupAddress.
		requestBuilder.withType(channel instanceof LocalizationChannel ? "addGroupAddressLocalization" : "addGroupAddress");
		return requestBuilder.build();
	}
}
