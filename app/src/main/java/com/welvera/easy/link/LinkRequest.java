package com.welvera.easy.link;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.services.product.requestresponse.LinkRequestConstants;
import com.welvera.knxng.services.requestresponse.entity.Request;

/**
 * Reads a link request (built by LinkRequestFactory): the product, the datapoint and the group
 * address it adds to or removes from the product.
 */
public class LinkRequest {

	/**
	 * Twelve hex digits of serial number, a colon and four hex digits of address mark an extended
	 * address, as in "0123456789AB:00FF".
	 */
	private static final String EXTENDED_ADDRESS_PATTERN = "([0-9|A-F]{12}):([0-9|A-F]{4})";

	private final Request request;

	/**
	 * @param request
	 *            the link request
	 */
	public LinkRequest(Request request) {
		this.request = request;
	}

	/**
	 * @return the id of the product the request writes to, null when absent
	 */
	public Long getProductId() {
		return getLong(LinkRequestConstants.PRODUCT_ID);
	}

	/**
	 * @return the id of the datapoint the address is added to or removed from, null when absent
	 */
	public Long getDatapointId() {
		return getLong(LinkRequestConstants.DATAPOINT_ID);
	}

	/**
	 * @return the group address of the request, with the type the request carries; null when the
	 *         request has no group address
	 */
	public GroupAddress getGroupAddress() {
		Object address = request.getProperty(LinkRequestConstants.GROUPADDRESS);
		GroupAddress groupAddress = null;
		if (address instanceof GroupAddress) {
			groupAddress = (GroupAddress) address;
		} else if (address instanceof String) {
			String addressString = (String) address;
			if (addressString.matches(EXTENDED_ADDRESS_PATTERN)) {
				groupAddress = new ExtendedGroupAddress(addressString);
			} else {
				groupAddress = new GroupAddress(addressString);
			}
			Object type = request.getProperty(LinkRequestConstants.GROUPADDRESSTYPE);
			if (type instanceof String) {
				groupAddress.setType(TypeGroupAddress.valueOf((String) type));
			}
		}
		return groupAddress;
	}

	/**
	 * @return true for a request that adds a group address to a datapoint
	 */
	public boolean isAddRequest() {
		LinkRequestTypeEnum type = LinkRequestTypeEnum.getEnum(request.getType());
		return type == LinkRequestTypeEnum.ADD_GROUPADDRESS || type == LinkRequestTypeEnum.ADD_GROUPADDRESS_SUPERVISION
				|| type == LinkRequestTypeEnum.ADD_GROUPADDRESS_LOCALIZATION;
	}

	/**
	 * @return true for a request that removes a group address from a datapoint
	 */
	public boolean isRemoveRequest() {
		LinkRequestTypeEnum type = LinkRequestTypeEnum.getEnum(request.getType());
		return type == LinkRequestTypeEnum.REMOVE_GROUPADDRESS
				|| type == LinkRequestTypeEnum.REMOVE_GROUPADDRESS_SUPERVISION;
	}

	private Long getLong(String key) {
		Object value = request.getProperty(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			return Long.valueOf((String) value);
		}
		return null;
	}
}
