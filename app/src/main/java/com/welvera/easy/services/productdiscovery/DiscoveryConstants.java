package com.welvera.easy.services.productdiscovery;

/**
 * Event topics and event property names of the product discovery. A discovery state or
 * NEWDISCOVEREDPRODUCT appended to TOPIC_PREFIX gives the topic of the event; the value of
 * NEWDISCOVEREDPRODUCT is its own name, so appending the constant or its value gives the same
 * topic.
 */
public enum DiscoveryConstants {

	/** prefix of the discovery event topics, followed by a DiscoveryState or NEWDISCOVEREDPRODUCT */
	TOPIC_PREFIX("com/welvera/knxng/services/productdiscovery/DiscoveryEvent/"),

	/** last part of the topic of the event sent for each product found */
	NEWDISCOVEREDPRODUCT("NEWDISCOVEREDPRODUCT"),

	/** event property holding the serial number (hexadecimal string) of the product found */
	SERIAL_NUMBER_LABEL("serialNumber"),

	/** event property holding the media type (TP or RF) of the product found */
	MEDIA_LABEL("media");

	private final String value;

	private DiscoveryConstants(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
