/*
 * Wraps one call to IndividualAddressService.isAddressAvailableAsync for a single address so
 * IndividualAddressRequestProvider can run the check on its own thread; run keeps nothing the call
 * returns.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.services.address.IndividualAddressService;

public class IndividualAddressRunnable implements Runnable {
	
	private IndividualAddress address;
	private IndividualAddressService individualAddressService;
	
	public IndividualAddressRunnable(IndividualAddressService individualAddressService, IndividualAddress address) {
		this.individualAddressService = individualAddressService;
		this.address = address;
	}

	@Override
	public void run() {
		individualAddressService.isAddressAvailableAsync(address);
	}

}
