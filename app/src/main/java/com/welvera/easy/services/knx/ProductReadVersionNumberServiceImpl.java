/*
 * Reads a product's version number over KNX and returns null instead of throwing when input is
 * missing or communication fails. The public entry point picks a path by media type. RF reads run
 * between locking and unlocking the coupler's RF filters, while other media go straight to the
 * shared read. That read writes ten zero bytes to the property and reads the same property back,
 * then parses an int from a fixed window of a 14-byte reply.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.services.product.ProductReadVersionNumberService;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ProductReadVersionNumberServiceImpl implements ProductReadVersionNumberService {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private KnxCommunicator communicator;

	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Override
	public Integer readVersionNumber(IndividualAddress ia, MediaType mediatype, Integer configurationObjectIndex) {
		// A null address or media type yields null without touching the bus or the filters.
		Integer versionNumber = null;
		if (ia == null || mediatype == null) {
			return versionNumber;
		}
		if (MediaType.RF.equals(mediatype)) {
			versionNumber = readRfVersionNumber(ia, configurationObjectIndex);
		} else {
			// configurationObjectIndex is unboxed into the private overload's int parameter, so it
			// must be non-null on this path and on the RF path.
			versionNumber = readVersionNumber(ia, configurationObjectIndex);
		}
		return versionNumber;
	}

	private Integer readRfVersionNumber(IndividualAddress ia, Integer configurationObjectIndex) {
		Integer versionNumber = null;
		try {
			// The filters stay locked for the whole read, and the finally block unlocks them on
			// every exit, including when starting them throws.
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			versionNumber = readVersionNumber(ia, configurationObjectIndex);
		} catch (AbstractKnxException e) {
			logger.error("Error while reading version number from product with ia {}", ia, e);
			return versionNumber;
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
		return versionNumber;
	}

	private Integer readVersionNumber(IndividualAddress addr, int objectIndex) {
		Integer versionNumber = null;
		byte[] propertyRead;
		try {
			if (addr == null)
				return null;

			// Ten zero bytes are written before the read; both calls use the same object index,
			// property and element arguments.
			byte[] data = { 00, 00, 00, 00, 00, 00, 00, 00, 00, 00 };

			communicator.propertyWrite(addr, objectIndex, 244, 1, 1, data);
			propertyRead = communicator.propertyRead(addr, objectIndex, 244, 1, 1);
			versionNumber = extractVersionNumber(propertyRead);
		} catch (KnxCommunicatorException e) {
			logger.error("Error while reading version number from product with ia {}", addr, e);
		}
		return versionNumber;
	}

	/**
	 * Bytes 4 to 7 of the 14-byte reply hold the value big-endian, and the first of them must be
	 * zero, so the result lies in 0 to 16777215; for example {0x00,0x00,0x01,0x02} gives 258.
	 */
	private int extractVersionNumber(byte[] data) throws KnxCommunicatorException {
		if (data.length != 14) {
			throw new KnxCommunicatorException("Tried to read a version number from a byte array with a length != 14. : " + Arrays.toString(data),
					KnxCommunicationExceptionCode.FORMAT_ERROR);
		}
		byte[] versionBytes = Arrays.copyOfRange(data, 4, 8);
		if (versionBytes[0] != 0) {
			throw new KnxCommunicatorException("Tried to read a version number from a byte array which first byte was not 0x00 : " + Arrays.toString(versionBytes),
					KnxCommunicationExceptionCode.FORMAT_ERROR);
		}
		return new BigInteger(versionBytes).intValue();
	}

	protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	/**
	 * Clears the field only when the instance being unbound is the one held, so a late unbind of a
	 * replaced service does not wipe its successor.
	 */
	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
			this.couplerFiltersControllerService = null;
		}
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}
}
