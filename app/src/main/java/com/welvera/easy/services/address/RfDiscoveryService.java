package com.welvera.easy.services.address;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.product.Product;

import java.util.List;

/**
 * startRfDiscovery takes the RF pin code; readProductsFromCoupler skips factory-reset devices when
 * discoverLocalIa1 is true.
 */
public interface RfDiscoveryService {
	/**
	 * Configuration of coupler mode (Discovery Start)
	 * 
	 * @throws RfException
	 */
	void startRfDiscovery(byte[] rfPinCode) throws RfException;

	/**
	 * Read all products available on coupler. The boolean discoverLocalIa1 permits
	 * to keep IA factory reset device away. If it's at true, we don't select the
	 * device.
	 * 
	 * @param includeRepeaters
	 * @param discoverLocalIa1
	 * @throws RfException
	 */
	List<Product> readProductsFromCoupler(boolean includeRepeaters, boolean discoverLocalIa1)
			throws RfException;

	/**
	 * Enter in ProgMode
	 * 
	 * @throws RfException
	 */
	void setRfProductsInProgMode() throws RfException;

	/**
	 * Unlike configureProductWithPinCode, this takes no pin code argument.
	 */
	void configureProductWithPinCodeForDiscovery(Product product, IndividualAddress logicalCouplerAddress)
			throws RfException;

	void configureProductWithPinCode(Product product, byte[] rfPinCode, IndividualAddress logicalCouplerAddress)
			throws RfException;

}
