/*
 * Contract that returns raw DD2 bytes for an individual address, or throws DDReaderException.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DDReaderException;

public interface DD2ReaderService {
	public byte[] readDD2(IndividualAddress ia) throws DDReaderException;
}
