/*
 * Lists the three localization effects, each tied to a fixed int value from 0 to 2. getEnum maps
 * an int back to its constant.
 */
package com.welvera.easy.services.localization;

import com.welvera.osgi.fw.utils.validation.EnumWithIntValue;

public enum LocalizationEffectsEnum implements EnumWithIntValue {

	PHYSICAL_EFFECT(0),
	
	VISUAL_EFFECT(1),
	
	BOTH_EFFECT(2);
	
	private int intValue;
	
	private LocalizationEffectsEnum(int intValue) {
		this.intValue = intValue;
	}
	
	/**
	 * Get the int value.
	 * 
	 * @return Returns the int value.
	 */
	public int getIntValue() {
		return intValue;
	}
	
	/**
	 * A linear search by int value: 1 gives VISUAL_EFFECT, and any value outside 0 to 2 gives
	 * null.
	 */
	public static LocalizationEffectsEnum getEnum(int localizationEffect) {
		for (LocalizationEffectsEnum type : LocalizationEffectsEnum.values()) {
			if (localizationEffect == type.getIntValue()) {
				return type;
			}
		}
		return null;
	}
}
