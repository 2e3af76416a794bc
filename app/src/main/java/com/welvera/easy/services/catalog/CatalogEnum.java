package com.welvera.easy.services.catalog;

/**
 * Values shared with the users of the catalog: the topic of the event posted once the catalog is
 * loaded.
 */
public enum CatalogEnum {

	/**
	 * Posted by the catalog service when the catalog of its bundle has been read.
	 */
	TOPIC_CATALOG_LOADED("com/welvera/easy/services/catalog/LOADED");

	private final String value;

	private CatalogEnum(String value) {
		this.value = value;
	}

	/**
	 * Getter
	 *
	 * @return the value of the constant
	 */
	public String getValue() {
		return value;
	}
}
