/*
 * Holds the numeric limits of three individual-address pools, the fixed address beside each, and
 * prebuilt IndividualAddress objects for the addresses used directly. The private constructor
 * blocks instantiation.
 */
package com.welvera.easy.address;

public final class IndividualAddressConstants {

	private IndividualAddressConstants() {
	}

	/**
	 * Each pool is inclusive and 254 addresses wide (1534 - 1281 + 1). Each factory address is its
	 * pool's upper bound plus one, e.g. 1534 + 1 = 1535.
	 */
	public static final Integer LOWER_BOUND_TEMP_RF = 1281;

	public static final Integer UPPER_BOUND_TEMP_RF = 1_534;

	public static final Integer RF_PRODUCT_FACTORY_ADRESS = 1_535;

	public static final Integer LOWER_BOUND_RF = 5_377;

	public static final Integer UPPER_BOUND_RF = 5_630;

	public static final Integer FACTORY_ADRESS_RF = 5_631;

	public static final Integer LOWER_BOUND_TP = 513;

	public static final Integer UPPER_BOUND_TP = 766;

	public static final Integer FACTORY_ADRESS_TP = 767;

	/**
	 * One below LOWER_BOUND_RF (5377 - 1).
	 */
	public static final Integer TR131_INDIVIDUAL_ADRESS = 5_376;

	public static final IndividualAddress RF_FACTORY_ADDRESS = new IndividualAddress(RF_PRODUCT_FACTORY_ADRESS);

	public static final IndividualAddress TP_FACTORY_ADDRESS = new IndividualAddress(FACTORY_ADRESS_TP);

	public static final IndividualAddress UPPER_BOUND_TP_ADDRESS = new IndividualAddress(UPPER_BOUND_TP);

	public static final IndividualAddress COUPL_ADDRESS = new IndividualAddress(TR131_INDIVIDUAL_ADRESS);
}
