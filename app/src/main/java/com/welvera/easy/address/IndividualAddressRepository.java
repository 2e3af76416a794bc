package com.welvera.easy.address;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;

import java.util.Collection;

/**
 * A pool of individual addresses kept per IndividualAddressRange. The initialize methods seed the
 * addresses in use, the generateAddress overloads hand out a free one and may throw
 * AddressingException, and the remove methods put an address back. Callers mapping a media type
 * through getRangeFromMediaType get null for media other than RF and TP.
 */
public interface IndividualAddressRepository {

	/**
	 * Generates an available address for a product
	 * 
	 * @param product
	 * @return IndividualAddress
	 * @throws AddressingException
	 */
	IndividualAddress generateAddress(Product product) throws AddressingException;

	/**
	 * Generates an available address for mediaType
	 * 
	 * @param mediaType
	 * @return IndividualAddress
	 * @throws AddressingException
	 */
	IndividualAddress generateAddress(MediaType mediaType) throws AddressingException;

	/**
	 * Generates an available address for an addressRange
	 * 
	 * @param range
	 * @return IndividualAddress
	 * @throws AddressingException
	 */
	IndividualAddress generateAddress(IndividualAddressRange range) throws AddressingException;

	/**
	 * Initializes the repository with a collection of products
	 * 
	 * @param products
	 */
	void initializeWithProducts(Collection<Product> products);

	/**
	 * Initializes the repository with a collection of addresses
	 * 
	 * @param addresses
	 */
	void initializeWithAddresses(Collection<IndividualAddress> addresses);

	/**
	 * Remove the address entry assigned for the product made available in the
	 * address pool.
	 * 
	 * @param product
	 */
	void remove(Product product);

	/**
	 * Remove the address entry made available in the address pool.
	 * 
	 * @param address
	 */
	public void remove(IndividualAddress address);

	/**
	 * Removes the given address.
	 * 
	 * @param addressRange
	 * @param address
	 */
	public void removeAddress(IndividualAddressRange addressRange, IndividualAddress address);

	/**
	 * Clear the address pool.
	 */
	public void clear();
}
