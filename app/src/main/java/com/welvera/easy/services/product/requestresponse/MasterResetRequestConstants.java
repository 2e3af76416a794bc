/*
 * Names the request and property strings for factory reset, restart and reset checks, kept in a
 * holder class that cannot be instantiated.
 */
package com.welvera.easy.services.product.requestresponse;

public class MasterResetRequestConstants {
	
	public static final String REQUEST_FACTORY_RESET = "factoryReset";
	public static final String REQUEST_FACTORY_RESET_RF_UNKNOWN_PRODUCTS = "factoryResetRFUnknownProducts";
	public static final String REQUEST_FACTORY_RESTART = "productRestart";

    public static final String TP_FACTORY_RESET_BY_SN = "tpResetBySn";
    public static final String RF_READ_IA_BY_SN = "rfReadIaBySn";
    
	public static final String REQUEST_CHECK_FACTORY_RESET_TP = "checkfactoryResetTP";
	
	/**
	 * The two check keys differ only by the Coupler suffix, which keeps the coupler check apart
	 * from the plain one.
	 */
	public static final String CHECK_RESET_PROPERTY = "checkReset";
	public static final String CHECK_RESET_COUPLER_PROPERTY = "checkResetCoupler";
	
	private MasterResetRequestConstants(){}    

}
