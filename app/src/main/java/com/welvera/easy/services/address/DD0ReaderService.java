/*
 * Contract that returns the DD0 of the device at a given individual address, or throws
 * DDReaderException.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DDReaderException;

public interface DD0ReaderService {
	public DD0 readDD0(IndividualAddress ia) throws DDReaderException;
}
