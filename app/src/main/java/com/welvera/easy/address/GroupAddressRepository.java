package com.welvera.easy.address;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;

import java.util.Collection;

/**
 * A pool of group addresses kept per range (see {@link GroupAddressConstants}): the initialize
 * method seeds the addresses in use, the generate methods hand out a free one and may throw
 * AddressingException, and releaseGroupAddresses puts addresses back. Extended addresses are never
 * kept in the pool.
 */
public interface GroupAddressRepository {

	/**
	 * Empties every range.
	 */
	void clear();

	/**
	 * Generates an available address for a datapoint.
	 * 
	 * @param mediaType
	 *            the media of the datapoint's product
	 * @param productProfile
	 *            the profile of the datapoint's product
	 * @param dataPointOffset
	 *            the offset of a default link address, null to take a free address of the range
	 * @param serialNumber
	 *            the serial number of an RF product, which gives an {@link ExtendedGroupAddress};
	 *            null for a plain address
	 * @return the address
	 * @throws AddressingException
	 *             when the media or profile is null or no address is free
	 */
	GroupAddress generateAddress(MediaType mediaType, ProductProfile productProfile, Integer dataPointOffset,
			SerialNumber serialNumber) throws AddressingException;

	/**
	 * Generates an available supervision address.
	 * 
	 * @return the address, of type SUPERVISION
	 * @throws AddressingException
	 *             when no address is free
	 */
	GroupAddress generateSupervisionGroupAddress() throws AddressingException;

	/**
	 * Marks the given addresses as used.
	 * 
	 * @param addresses
	 *            the addresses in use
	 * @param clearRepository
	 *            true to forget the addresses seeded before
	 */
	void initialize(Collection<GroupAddress> addresses, boolean clearRepository);

	/**
	 * @param groupAddress
	 *            the address
	 * @return true when the address is in the supervision range
	 */
	boolean isASupervisionGroupAddress(GroupAddress groupAddress);

	/**
	 * @param groupAddress
	 *            the address, not null
	 * @return true when the address is in the range of the automatic links
	 */
	boolean isInAutoLinksRange(GroupAddress groupAddress);

	/**
	 * Makes the given addresses available again.
	 * 
	 * @param groupAddresses
	 *            the addresses to release
	 */
	void releaseGroupAddresses(GroupAddress... groupAddresses);
}
