/*
 * Accepts a channel whose product individual address has the given numeric value; a channel
 * without such an address is rejected before getAddress is called.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.MappableChannel;

public class ChannelProductIndividualAddressPredicate<T extends MappableChannel> implements Predicate<T> {

	private int productIndividualAddress;

	public ChannelProductIndividualAddressPredicate(int productIndividualAddress) {
		this.productIndividualAddress = productIndividualAddress;
	}

	@Override
	public boolean apply(T input) {
	    IndividualAddress productAddress = input.getProductIndividualAddress();
		// The test is on the raw int from getAddress, so callers must pass the address in that
		// same encoding.
		if (productAddress != null && productAddress.getAddress() == productIndividualAddress)
			return true;
		return false;
	}

}
