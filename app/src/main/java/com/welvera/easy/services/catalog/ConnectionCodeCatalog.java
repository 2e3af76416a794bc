package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Connection codes of the catalog datapoints. An input datapoint and an output datapoint can be
 * linked when they share a code; in the catalog file a code is written as its number.
 */
@XmlType(name = "connectionCodeCatalog")
@XmlEnum(Integer.class)
public enum ConnectionCodeCatalog {

	/** Switching on and off. */
	@XmlEnumValue("1")
	SWITCHING(1),
	/** Relative dimming. */
	@XmlEnumValue("2")
	DIMMING(2),
	/** Shutter or blind up and down. */
	@XmlEnumValue("3")
	SHUTTER_MOVE(3),
	/** Shutter or blind stop and step. */
	@XmlEnumValue("4")
	SHUTTER_STOP_STEP(4),
	/** Scene recall. */
	@XmlEnumValue("5")
	SCENE(5),
	/** Timed switching (staircase). */
	@XmlEnumValue("6")
	TIMED_SWITCHING(6),
	/** Forced position (priority). */
	@XmlEnumValue("7")
	PRIORITY(7),
	/** Dimming or position value. */
	@XmlEnumValue("8")
	VALUE(8),
	/** Alarm. */
	@XmlEnumValue("9")
	ALARM(9);

	private final int value;

	private ConnectionCodeCatalog(int value) {
		this.value = value;
	}

	/**
	 * Getter
	 *
	 * @return the code
	 */
	public int value() {
		return value;
	}
}
