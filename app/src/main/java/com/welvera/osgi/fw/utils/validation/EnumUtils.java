package com.welvera.osgi.fw.utils.validation;

import java.util.Arrays;

/**
 * Look-ups of enumeration constants by name or by integer code.
 */
public final class EnumUtils {

	private EnumUtils() {
	}

	/**
	 * @return the constant of that name, or null when the name is null or names no constant
	 */
	public static <T extends Enum<T>> T getEnum(Class<T> enumClass, String name) {
		if (enumClass == null || name == null) {
			return null;
		}
		for (T constant : enumClass.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * @return the constant whose code is the given value: its {@link EnumWithIntValue#getIntValue()}
	 *         when the enumeration has codes, its ordinal otherwise; null when none matches
	 */
	public static <T extends Enum<T>> T getEnum(Class<T> enumClass, int value) {
		if (enumClass == null) {
			return null;
		}
		for (T constant : enumClass.getEnumConstants()) {
			int code = (constant instanceof EnumWithIntValue) ? ((EnumWithIntValue) constant).getIntValue() : constant.ordinal();
			if (code == value) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * @return true when the name is the name of a constant of the enumeration
	 */
	public static <T extends Enum<T>> boolean isInEnum(Class<T> enumClass, String name) {
		return getEnum(enumClass, name) != null;
	}

	/**
	 * @return the names of the constants, as "[A, B, C]"
	 */
	public static <T extends Enum<T>> String valuesAsString(Class<T> enumClass) {
		return Arrays.toString(enumClass.getEnumConstants());
	}
}
