/*
 * Holds the segment keywords and the separator of slash-separated group names, plus the pattern
 * that parses them. A name starts with "media", "groupLink", or "groupLink/<id>/media", then an
 * id, then optional product, channel, productLinked and link segments, each allowed only after the
 * one before it. Every keyword and every id is its own capturing group.
 */
package com.welvera.easy.group;

import java.util.regex.Pattern;

public class EasyGroupConstants {
	public static final String MEDIA = "media";
	public static final String PRODUCT = "product";
	public static final String CHANNEL = "channel";
	public static final String GROUPLINK = "groupLink";
	public static final String PRODUCTLINKED = "productLinked";
	public static final String LINK = "link";

	/**
	 * Also used inside negated character classes, escaped with a backslash, so ids can never
	 * contain it.
	 */
	public static final String SEPARATOR = "/";

	private EasyGroupConstants() {
	}

	//@formatter:off
	public static final Pattern GROUP_FORMAT_REGEXP = Pattern
			.compile("(?:(" + GROUPLINK + ")" + SEPARATOR + "([^\\" + SEPARATOR + "]*)" + SEPARATOR + "(" + MEDIA + ")|(" + MEDIA + ")|(" + GROUPLINK + "))" + SEPARATOR + "([^\\" + SEPARATOR + "]*)(?:" + SEPARATOR + "(" + PRODUCT + ")" + SEPARATOR + "([^\\" + SEPARATOR + "]*)(?:" + SEPARATOR + "+(" + CHANNEL + ")" + SEPARATOR
					+ "([^\\" + SEPARATOR + "]*)(?:" + SEPARATOR + "+(" + PRODUCTLINKED + ")" + SEPARATOR + "([^\\" + SEPARATOR + "]*)(?:" + SEPARATOR + "+(" + LINK + ")" + SEPARATOR + "([^\\" + SEPARATOR + "]*))?)?)?)?");
	//@formatter:on
}
