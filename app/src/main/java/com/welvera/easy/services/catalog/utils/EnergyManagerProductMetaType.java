package com.welvera.easy.services.catalog.utils;

/**
 * The kinds of products of the energy manager family, known by the start of their catalog
 * reference (manufacturer code and device type, 8 hexadecimal digits).
 */
public enum EnergyManagerProductMetaType {

	/** The master energy manager: it sheds the loads. */
	MASTER_ENERGY_MANAGER("0009A0F1"),
	/** The slave energy manager: it sheds more loads on order of the master. */
	SLAVE_ENERGY_MANAGER("0009A0F2"),
	/** The binary actuator that switches a load of the energy manager. */
	BA_ENERGY_MANAGER("0009A0F3");

	private final String productReferencePrefix;

	private EnergyManagerProductMetaType(String productReferencePrefix) {
		this.productReferencePrefix = productReferencePrefix;
	}

	/**
	 * Getter
	 *
	 * @return the start of the catalog reference of the products of this kind
	 */
	String getProductReferencePrefix() {
		return productReferencePrefix;
	}
}
