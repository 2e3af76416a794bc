package com.welvera.easy.services.catalog;

/**
 * The category of a catalog channel or user function, by its categoryid in the catalog. The
 * report shows it as the use of a channel; Common and None are never shown, and None stands for
 * an id that no category has, such as 0.
 */
public enum Category {
	LIGHTINGS(1), SHUTTERS(2), COMMANDS(3), Common(4), None(-1);

	private final int intValue;

	private Category(final int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	/**
	 * @throws IllegalArgumentException
	 *             when no category has that id
	 */
	public static Category fromValue(final int intValue) {
		for (Category category : values()) {
			if (category.intValue == intValue) {
				return category;
			}
		}
		throw new IllegalArgumentException(String.valueOf(intValue));
	}
}
