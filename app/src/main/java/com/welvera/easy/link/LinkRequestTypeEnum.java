package com.welvera.easy.link;

import com.welvera.easy.services.product.requestresponse.LinkRequestConstants;

/**
 * The types of the requests that write links on the bus, by the request type each is sent with.
 */
public enum LinkRequestTypeEnum {

	ADD_GROUPADDRESS(LinkRequestConstants.ADD_GROUPADDRESS),
	ADD_GROUPADDRESS_SUPERVISION(LinkRequestConstants.ADD_GROUPADDRESS_SUPERVISION),
	ADD_GROUPADDRESS_LOCALIZATION(LinkRequestConstants.ADD_GROUPADDRESS_LOCALIZATION),
	REMOVE_GROUPADDRESS(LinkRequestConstants.REMOVE_GROUPADDRESS),
	REMOVE_GROUPADDRESS_SUPERVISION(LinkRequestConstants.REMOVE_GROUPADDRESS_SUPERVISION),
	WRITE_TRANSLATION(LinkRequestConstants.WRITE_TRANSLATION),
	REMOVE_TRANSLATION(LinkRequestConstants.REMOVE_TRANSLATION);

	private final String value;

	private LinkRequestTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * @param value
	 *            a request type, e.g. "addGroupAddress"
	 * @return the matching type, null when the request is of no link type
	 */
	public static LinkRequestTypeEnum getEnum(String value) {
		for (LinkRequestTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
