/*
 * Builds SimulatedProduct objects in factory state for the DAO. A factory product gets its serial
 * number, its DD2 and an individual address chosen from the DD2. The coupler DD2 maps to the
 * coupler address, and any other DD2 is looked up in the catalog to choose between the TP and RF
 * factory addresses. A coupler entry gets the coupler DD2 and address.
 */
package com.welvera.easy.simu.datalink.model.impl;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.simu.datalink.constants.SimulationDataContants;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(SimulatedProductBuilder.class)
public class SimulatedProductBuilder {

	public final static IndividualAddress COUPLER_ADDRESS = IndividualAddressConstants.COUPL_ADDRESS;

	protected final static SerialNumber COUPLER_SERIAL_NUMBER = new SerialNumber(new byte[6]);

	@Reference
	private CatalogService catalogService;

	/**
	 * dd2 must not be null, because any DD2 other than the coupler one has its reference and
	 * channel info read for the catalog lookup.
	 */
	protected SimulatedProduct createFactoryProduct(SerialNumber serialNumber, DD2 dd2) {
		SimulatedProduct simulatedProduct = new SimulatedProduct();
		simulatedProduct.setSerialNumber(serialNumber);
		simulatedProduct.setDd2(dd2);
		simulatedProduct.setIndividualAddress(getFactoryAddress(dd2));
		return simulatedProduct;
	}

	private IndividualAddress getFactoryAddress(DD2 dd2) {
		IndividualAddress factoryAddress = null;
		if (SimulationDataContants.COUPLER_DD2.equals(dd2)) {
			factoryAddress = COUPLER_ADDRESS;
		} else {
			// The catalog must know this reference and channel combination, since the returned
			// product is used directly.
			ProductCatalog product = catalogService.getProduct(dd2.getProductCatalogReference().toString(), dd2.getRawChannelInfo());
			// Only a TP media type gives the TP factory address; any other value, null included,
			// gives the RF one.
			if (MediaType.TP.equals(product.getMediatype())) {
				factoryAddress = IndividualAddressConstants.TP_FACTORY_ADDRESS;
			} else {
				factoryAddress = IndividualAddressConstants.RF_FACTORY_ADDRESS;
			}
		}
		return factoryAddress;
	}

	/**
	 * A null serial number yields null, which the DAO treats as no coupler to store.
	 */
	protected SimulatedProduct createCoupler(SerialNumber serialNumber) {
		if (serialNumber != null) {
			SimulatedProduct coupler = new SimulatedProduct();
			coupler.setSerialNumber(serialNumber);
			coupler.setIndividualAddress(COUPLER_ADDRESS);
			coupler.setDd2(SimulationDataContants.COUPLER_DD2);
			return coupler;
		} else {
			return null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}

}
