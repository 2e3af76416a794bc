package com.welvera.easy.simu.datalink.requestprocessor.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.common.PID;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.impl.SimulatedProductBuilder;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Contains specific methods used in {@link PropValueRequestProcessor} for processing cases.
 */
@Component
@Service(SpecificPropValueRequestProcessor.class)
public class SpecificPropValueRequestProcessor extends AbstractPropValueRequestProcessor {

	private static final byte[] DISCOVERY_PIN_CODE = { 0x00, 0x00 };
	private static final byte[] RUN_STATE_CONTROL_REQUEST = new byte[] { 0x03, PID.PID_RUN_STATE_CONTROL.byteValue(), (byte) 0x10, (byte) 0x01 };

	@Reference
	private CatalogService catalogService;

	/**
	 * Simulate the various property value write cases, like master reset, or RF configuration for the coupler or channels.
	 * 
	 * @param lDataCemi
	 *            the request to simulate.
	 * @return a A collection of simulated {@link L_Data_cEMI} if the request was processed.
	 */
	public Collection<L_Data_cEMI> processPropValueWrite(L_Data_cEMI lDataCemi) {
		final Collection<L_Data_cEMI> responses = new ArrayList<>();
		SimulatedProduct product = null;
		final byte[] dataLong = lDataCemi.getDataLong();
		IndividualAddress individualAddress = new IndividualAddress(lDataCemi.getDestination());

		if (unsign(dataLong[1]) == 0xFC) {
			// Master reset request
			product = simulatedProductDAO.findByIndividualAddress(individualAddress);
			masterReset(product);
			responses.add(defaultResponse());
		} else if (IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(individualAddress)) {
			product = getRfFactoryProduct();
			responses.add(getResponse(product, 982, writeProperties(product, dataLong)));
		} else if (isDoaRequest(lDataCemi)) {
			readWriteRfAddress(dataLong);
			responses.add(getResponse(simulatedProductDAO.findCoupler(), 982, dataLong));
		}

		return responses;
	}

	/**
	 * Processes Value write frames on the coupler address. This method simulates byte code exchange in regard of the coupler's Set/Get RF
	 * address writing status.
	 * 
	 * @param dataLong
	 *            cemi data to offer to the coupler
	 */
	private void readWriteRfAddress(byte[] dataLong) {
		int cmd = unsign(dataLong[4]);
		SerialNumber requestSN = new SerialNumber(Arrays.copyOfRange(dataLong, 6, 12));
		IndividualAddress requestIA = new IndividualAddress(Arrays.copyOfRange(dataLong, 12, 14));
		SimulatedProduct product = simulatedProductDAO.findBySerialNumber(requestSN);
		boolean isSpecificCmd = cmd == 0xDE || cmd == 0xEE || cmd == 0xDC || cmd == 0xEC;

		if (product != null && isSpecificCmd) {
			SimulatedProduct simulatedCoupler = simulatedProductDAO.findCoupler();
			ByteBuffer couplerProperties = ByteBuffer.allocate(18);

			couplerProperties.put(new byte[] { 0x02, 0x47, (byte) 0xE0, 0x01 });
			couplerProperties.put(requestIA.getBytes());
			couplerProperties.put(requestSN.getBytes());

			if (cmd == 0xDE) {
				product.setIndividualAddress(requestIA);
				update(product);
			} else if (cmd == 0xEE || cmd == 0xEC) {
				byte[] domainAddress = readProperties(simulatedCoupler, new byte[] { 0x00, 0x52, 0x10, 0x01 });
				couplerProperties.put(Arrays.copyOfRange(domainAddress, 4, 10));
			}
			writeProperties(simulatedCoupler, couplerProperties.array());
		}
	}

	/**
	 * Returns RF Factory product matching the one in coupler's slot no. 0, null if not found,
	 * 
	 * @return RF Factory product matching the one in coupler's slot no. 0.
	 */
	private SimulatedProduct getRfFactoryProduct() {
		List<SimulatedProduct> rfFactoryProducts = simulatedProductDAO.findFactoryProducts(IndividualAddressConstants.RF_FACTORY_ADDRESS);
		byte[] productSN = Arrays.copyOfRange(readProperties(simulatedProductDAO.findCoupler(), new byte[] { 0x00, 0x52, 0x10, 0x01 }), 4, 10);

		for (SimulatedProduct factoryProduct : rfFactoryProducts) {
			if (Arrays.equals(productSN, factoryProduct.getSerialNumber().getBytes())) {
				return factoryProduct;
			}
		}

		return null;
	}

	/**
	 * true if cemi is meant for the coupler and its first two data bytes match the request header.
	 * 
	 * @param lDataCemi
	 *            cemi to test.
	 * @return true if cemi is meant for the coupler and its first two data bytes match the request header.
	 */
	private boolean isDoaRequest(L_Data_cEMI lDataCemi) {
		return lDataCemi.getDestination() == SimulatedProductBuilder.COUPLER_ADDRESS.getAddress()
				&& Arrays.equals(Arrays.copyOf(lDataCemi.getDataLong(), 2), new byte[] { 0x02, 0x46 });
	}

	/**
	 * Simulate the various property value read cases, mainly about finding devices connected to the coupler.
	 * 
	 * @param lDataCemi
	 *            the request to simulate.
	 * @return A collection of simulated {@link L_Data_cEMI} if request was processed.
	 */
	public Collection<L_Data_cEMI> processPropValueRead(L_Data_cEMI lDataCemi) {

		final Collection<L_Data_cEMI> responses = new ArrayList<>();
		SimulatedProduct product = null;
		final byte[] dataLong = lDataCemi.getDataLong();

		if (IndividualAddressConstants.TP_FACTORY_ADDRESS.equals(new IndividualAddress(lDataCemi.getDestination()))) {
			Collection<SimulatedProduct> tpFactoryProducts = simulatedProductDAO.findFactoryProducts(IndividualAddressConstants.TP_FACTORY_ADDRESS);

			if (tpFactoryProducts.isEmpty()) {
				responses.add(defaultResponse());
			} else {

				for (SimulatedProduct factoryProduct : tpFactoryProducts) {
					responses.add(getResponse(factoryProduct, 982, readProperties(factoryProduct, dataLong)));
				}
			}

		} else if (isRfDiscoveryRequest(lDataCemi)) {
			// Find devices paired with the coupler
			product = simulatedProductDAO.findCoupler();
			responses.add(getResponse(product, 982, readRfDiscovery(lDataCemi)));
		} else if (isCouplerDiscovery(lDataCemi)) {
			product = simulatedProductDAO.findCoupler();
			responses.add(getResponse(product, 982, readCouplerCount(lDataCemi)));
		} else if (Arrays.equals(RUN_STATE_CONTROL_REQUEST, dataLong)) {
			product = simulatedProductDAO.findByIndividualAddress(new IndividualAddress(lDataCemi.getDestination()));

			if (product != null) {
				ProductCatalog productCatalog = catalogService.getProduct(product.getDd2().getProductCatalogReference().toString(),
						product.getDd2().getRawChannelInfo());
				boolean isRunStateControl = productCatalog.isUseRunStateControl();

				if (isRunStateControl) {
					ByteBuffer buffer = ByteBuffer.allocate(5);
					buffer.put(lDataCemi.getDataLong());
					buffer.put((byte) 1);
					responses.add(getResponse(product, 982, buffer.array()));
				}
			} else {
				responses.add(defaultResponse());
			}
		}
		return responses;
	}

	/**
	 * Returns data to reply to a read coupler count property value request.
	 * 
	 * @param lDataCemi
	 *            request
	 * @return byte array to reply to the read coupler count request.
	 */
	private byte[] readCouplerCount(L_Data_cEMI lDataCemi) {
		ByteBuffer buffer = ByteBuffer.allocate(6);

		buffer.put(lDataCemi.getDataLong());
		buffer.put(new byte[] { 0x00, 0x0E });
		return buffer.array();
	}

	/**
	 * Returns true if data sent to the coupler concerns the count of other couplers.
	 * 
	 * @param lDataCemi
	 *            request
	 * @return true if data sent to the coupler concerns the count of other couplers.
	 */
	private boolean isCouplerDiscovery(L_Data_cEMI lDataCemi) {
		return lDataCemi.getDestination() == SimulatedProductBuilder.COUPLER_ADDRESS.getAddress()
				&& Arrays.equals(Arrays.copyOf(lDataCemi.getDataLong(), 4), new byte[] { 0x02, 0x47, 0x10, 0x00 });
	}

	/**
	 * Returns the a byte array to respond to a RF paired device discovery. If the request concerns the total count of products, the method
	 * counts connected devices. Otherwise, it builds the array response by enumerating the data for each devices starting at the index
	 * indicated in the request.
	 * 
	 * @param lDataCemi
	 *            the request concerning RF paired devices discovery.
	 * @return a byte array to respond to a RF paired device discovery
	 */
	private byte[] readRfDiscovery(L_Data_cEMI lDataCemi) {
		List<SimulatedProduct> rfProducts = getRfProductsWithCouplerPinCode();
		ByteBuffer buffer = null;

		if (Arrays.equals(new byte[] { 0x10, 0x00 }, Arrays.copyOfRange(lDataCemi.getDataLong(), 2, 4))) {
			// Total count required
			buffer = ByteBuffer.allocate(6);
			buffer.put(lDataCemi.getDataLong());
			buffer.put(getRfFactoryProductcount(rfProducts));
		} else {
			// Get product description from product index and rf data index provided in the request.
			byte[] countAndIndex = Arrays.copyOfRange(lDataCemi.getDataLong(), 2, 4);// Count byte array
			int index = (unsign(countAndIndex[0]) & 0x0f) << 8 | unsign(countAndIndex[1]);
			// 88 index units per product; the first unit of product i is i * 88 + 1
			byte[] productData = getProductData(rfProducts, (index - 1) / 88);
			int productDataIndex = (index - 1) % 88;
			buffer = ByteBuffer.allocate(12);

			buffer.put(lDataCemi.getDataLong());
			buffer.put(Arrays.copyOfRange(productData, productDataIndex, productDataIndex + 8));
		}

		return buffer.array();
	}

	/**
	 * Returns a collection of only the products paired with the one in coupler's slot no. 0.
	 * 
	 * @return a collection of only the products paired with the one in coupler's slot no. 0.
	 */
	private List<SimulatedProduct> getRfProductsWithCouplerPinCode() {
		List<SimulatedProduct> rfProducts = new ArrayList<>();
		byte[] pinCodeProperty = readProperties(simulatedProductDAO.findCoupler(), new byte[] { 0x02, 0x51, 0x10, 0x01 });
		// PIN code starts from index 5 on the 2 next bytes.
		byte[] couplerPinCode = Arrays.copyOfRange(pinCodeProperty, 5, 7);

		if (Arrays.equals(DISCOVERY_PIN_CODE, couplerPinCode)) {
			rfProducts.addAll(simulatedProductDAO.findFactoryProducts(IndividualAddressConstants.RF_FACTORY_ADDRESS));
		} else {
			rfProducts.addAll(simulatedProductDAO.findByPinCode(couplerPinCode));
		}

		return rfProducts;
	}

	/**
	 * Returns the coupler data corresponding to the paired device no. <code>productNumber</code> with the given collection of products.
	 * 
	 * @param rfFactoryProducts
	 *            collection of coupler to look into.
	 * @param productNumber
	 *            index of the paired device requested.
	 * @return the coupler data corresponding to the paired device no. <code>productNumber</code> with the given collection of products.
	 */
	private byte[] getProductData(List<SimulatedProduct> rfFactoryProducts, int productNumber) {
		SimulatedProduct simulatedProduct = rfFactoryProducts.get(productNumber);
		ByteBuffer byteBuffer = ByteBuffer.allocate(88);

		byteBuffer.put(simulatedProduct.getIndividualAddress().getBytes());
		byteBuffer.put(simulatedProduct.getSerialNumber().getBytes());
		byteBuffer.put(new byte[2]);
		byteBuffer.put(simulatedProduct.getDd2().getBytes());
		return byteBuffer.array();
	}

	/**
	 * true if cemi is meant for the coupler and its first two data bytes match the request header.
	 * 
	 * @param lDataCemi
	 *            cemi to test.
	 * @return true if cemi is meant for the coupler and its first two data bytes match the request header.
	 */
	private boolean isRfDiscoveryRequest(L_Data_cEMI lDataCemi) {

		return lDataCemi.getDestination() == SimulatedProductBuilder.COUPLER_ADDRESS.getAddress()
				&& Arrays.equals(Arrays.copyOf(lDataCemi.getDataLong(), 2), new byte[] { 0x02, 0x50 });
	}

	/**
	 * Returns the coupler's slot no. 0 count of paired devices.
	 * 
	 * @param rfFactoryProducts
	 *            the collection of products paired with the one in coupler's slot no. 0.
	 * @return the coupler's slot no. 0 count of paired devices.
	 */
	private byte[] getRfFactoryProductcount(Collection<SimulatedProduct> rfFactoryProducts) {

		byte[] countOnTwoBytes = new byte[2];
		// At most 6 paired devices, 88 index units each
		byte[] rfFactoryProductsCount = BigInteger
				.valueOf((rfFactoryProducts.size() <= 6 ? rfFactoryProducts.size() : 6) * 88).toByteArray();

		System.arraycopy(rfFactoryProductsCount, 0, countOnTwoBytes, countOnTwoBytes.length - rfFactoryProductsCount.length,
				rfFactoryProductsCount.length);

		return countOnTwoBytes;
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}
}
