/*
 * Names the address pools and ties each to the media it serves. RF and RF_TEMP both carry
 * MediaType.RF, so the reverse lookup below can return only TP or RF.
 */
package com.welvera.easy.address;

import com.welvera.easy.common.MediaType;

public enum IndividualAddressRange {
	TP(MediaType.TP), RF(MediaType.RF), RF_TEMP(MediaType.RF);

	private final MediaType value;

	/**
	 * @return media type
	 */
	public MediaType getValue() {
		return value;
	}

	/**
	 * Find range with media type
	 * 
	 * @param media
	 * @return IndividualAddressRange
	 */
	public static IndividualAddressRange getRangeFromMediaType(MediaType media) {
		IndividualAddressRange range = null;
		if (media == null) {
			return null;
		} else {
			switch (media) {
				case RF:
					range = IndividualAddressRange.RF;
					break;
				case TP:
					range = IndividualAddressRange.TP;
					break;
				// Any other media type falls through with range still null, the same result as a
				// null input.
				default:
					break;
			}
		}
		return range;
	}

	private IndividualAddressRange(MediaType media) {
		this.value = media;
	}
}
