package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.SimulatedProductDAO;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the common behaviour for Data cEMI Request processors.
 * 
 * 
 */
@Component
public abstract class AbstractDataCemiRequestProcessor {

	/**
	 * The logger.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The serial number has 6 bytes.
	 */
	protected static final int SERIAL_NUMBER_LENGTH = 6;

	/**
	 * Every response built by getResponse is sent to this fixed destination, not back to the
	 * source of the request.
	 */
	private static final int KNX_MEDIA_ADDRESS = 5630;

	/**
	 * The Simulated products DAO.
	 */
	@Reference
	protected SimulatedProductDAO simulatedProductDAO;

	/**
	 * Creates the Data cEMI response object.
	 * 
	 * @param product
	 *            - the Simulated product.
	 * @param apci
	 *            - the APCI.
	 * @param dataLong
	 *            - the data long array.
	 * @return - Data cEMI response.
	 */
	protected L_Data_cEMI getResponse(SimulatedProduct product, int apci, byte[] dataLong) {
		// When product is null, none of the fields below are set. Callers still get a non-null
		// frame, even for an unknown address.
		L_Data_cEMI response = new L_Data_cEMI(41);
		if (product != null) {
			response.setPriority(1);
			response.setSource(product.getIndividualAddress().getAddress());
			response.setDestination(KNX_MEDIA_ADDRESS);
			response.setAPCI(apci);
			response.setDataLong(dataLong);
			logger.debug("SimulatedDataLinkImpl#sendResponse notified frame {}", response);
		}
		return response;
	}

	/**
	 * Creates the Data cEMI response with no data.
	 * 
	 * @return - the response.
	 */
	protected L_Data_cEMI defaultResponse() {
		// This is the same frame type as getResponse, but no source, destination, APCI or data is
		// set.
		return new L_Data_cEMI(41);
	}

	/**
	 * Update the simulated product.
	 * 
	 * @param product
	 *            - the simulated product.
	 */
	protected void update(SimulatedProduct product) {
		try {
			// A DAOException is logged and not rethrown. The caller is not told, and the changes
			// already made to product stay in place.
			simulatedProductDAO.update(product);
		} catch (DAOException e) {
			logger.error("error while updating simulated product", e);
		}
	}

	/**
	 * Unsign data.
	 * 
	 * @param data
	 *            - data to unsign.
	 * @return - unsigned data.
	 */
	protected int unsign(byte data) {
		// Maps a signed byte to 0..255. For example, (byte) 0xF3, which is -13, becomes 243.
		return data & 0xFF;
	}

	/**
	 * Resets simulated product.
	 * 
	 * @param product
	 *            - the simulated product.
	 * @return - response.
	 */
	protected byte[] masterReset(SimulatedProduct product) {
		if (product != null) {
			// The reset is keyed by serial number and DD2. Three zero bytes are returned whether
			// or not a product was given.
			simulatedProductDAO.resetProduct(product.getSerialNumber(), product.getDd2());
		}
		return new byte[3];
	}

	/**
	 * Logs that request has not been processed.
	 */
	protected void logNotProcessed() {
		logger.debug("request not processed by this processor");
	}
	
	protected void bindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		this.simulatedProductDAO = simulatedProductDAO;
	}
	
	protected void unbindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		// The field is cleared only when the departing reference is the bound one, so an unbind
		// that arrives after a rebind keeps the new DAO.
		if (this.simulatedProductDAO == simulatedProductDAO) {
			this.simulatedProductDAO = null; 
		}
	}
}
