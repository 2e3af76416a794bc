package com.welvera.easy.link;

/**
 * The names used around group links: the event topics of the group link DAO and the manager, the
 * event properties, and the filter keys of ResourceFilterGroupLink and ResourceFilterLink.
 */
public enum LinkConstants {

	/**
	 * Event topics. Each is the group link topic prefix plus the event kind.
	 */
	GROUP_LINK_ADDED_TOPIC("com/welvera/knxng/services/link/GroupLinkEvent/ADDED"),
	GROUP_LINK_REMOVED_TOPIC("com/welvera/knxng/services/link/GroupLinkEvent/REMOVED"),
	GROUP_LINK_UPDATED_TOPIC("com/welvera/knxng/services/link/GroupLinkEvent/UPDATED"),
	GROUP_LINK_FAILED_TOPIC("com/welvera/knxng/services/link/GroupLinkEvent/FAILED"),
	GROUP_LINK_OVERFLOW_PREDICTION("com/welvera/knxng/services/link/GroupLinkEvent/OVERFLOW_PREDICTION"),

	/**
	 * Event properties.
	 */
	GROUP_LINK_ID("groupLink.id"),
	GROUP_LINK_STATE_LABEL("groupLink.state"),
	IS_OVERFLOW("isOverflow"),

	/**
	 * Group link filters.
	 */
	LINK_ID("link.id"),
	TRANSMITTER_ID("transmitter.id"),
	LINK_GROUP_ADDRESS_NAME("link.groupAddress"),

	/**
	 * Link filters, and the two sides of a link datapoint.
	 */
	DATAPOINT_ID("datapoint.id"),
	INPUT_CHANNEL_DATAPOINT("inputChannelDatapoint"),
	OUTPUT_CHANNEL_DATAPOINT("outputChannelDatapoint"),
	GROUP_ADDRESS("groupAddress"),
	LINK_STATE("link.state");

	private final String value;

	private LinkConstants(String value) {
		this.value = value;
	}

	/**
	 * @return the topic, property or filter name
	 */
	public String getValue() {
		return value;
	}
}
