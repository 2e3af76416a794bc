/*
 * Holds the segment names of slash-separated group paths and a regular expression that splits such
 * paths into capture groups.
 */
package com.welvera.knxng.services.requestresponse.constants;

import java.util.regex.Pattern;

public class EasyGroupConstants {

	private EasyGroupConstants() {
		// Cannot instantiate
	}

	public static final String MEDIA = "media";
	public static final String PRODUCT = "product";
	public static final String CHANNEL = "channel";
	public static final String GROUPLINK = "groupLink";
	public static final String PRODUCTLINKED = "productLinked";
	public static final String LINK = "link";
	public static final String SEPARATOR = "/";

	/**
	 * Accepts paths starting with media/x, groupLink/x or groupLink/x/media/x, then optional
	 * nested product, channel, productLinked and link pairs. Example: media/1/product/2 fills
	 * groups 4, 6, 7 and 8.
	 */
	public static final Pattern GROUP_FORMAT_REGEXP = Pattern
			.compile("(?:(groupLink)\\/([^\\/]*)\\/(media)"
					+ "|(media)|(groupLink))" + "\\/([^\\/]*)" + "(?:\\/(product)\\/([^\\/]*)"
					+ "(?:\\/+(channel)\\/([^\\/]*)" + "(?:\\/+(productLinked)\\/([^\\/]*)"
					+ "(?:\\/+(link)\\/([^\\/]*))?)?)?)?");

}
