package com.welvera.easy.product;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductCatalogReference;
import com.welvera.easy.common.SerialNumber;

import java.util.HashMap;
import java.util.Map;

/**
 * A product of the installation. FecProduct and SecProduct set its profile.
 */
public class ProductImpl extends MappableProductImpl implements Product {

	private static final long serialVersionUID = -1850328651276385419L;

	/** Key of the rollback flag in the product events. */
	public static final String PRODUCT_EVENT_ROLLBACK = "rollback";
	/** Key of the individual address (its integer value) in the product events. */
	public static final String PRODUCT_EVENT_ADDRESS = "product.address";

	/**
	 * Filled from the catalog when the product is loaded or discovered; not persisted.
	 */
	private String commercialReference;

	public ProductImpl() {
		super();
	}

	/**
	 * Copies the given product, its id included, so the copy stands for the same product.
	 */
	public ProductImpl(Product product) {
		super(product);
		this.commercialReference = product.getCommercialReference();
	}

	/**
	 * A new product found on the bus.
	 */
	public ProductImpl(SerialNumber serialNumber, MediaType media) {
		super();
		setSerialNumber(serialNumber);
		setMedia(media);
	}

	@Override
	public String getCommercialReference() {
		return commercialReference;
	}

	@Override
	public void setCommercialReference(String commercialReference) {
		this.commercialReference = commercialReference;
	}

	@Override
	public ProductCatalogReference getDD2ProductCatalogReference() {
		return getDD2() == null ? null : getDD2().getProductCatalogReference();
	}

	@Override
	public String getShortReadonlyName() {
		if (commercialReference == null) {
			return null;
		}
		return getIndex() == null ? commercialReference : commercialReference + " - " + getIndex();
	}

	/**
	 * Falls back on the serial number when neither a name nor a catalog reference is known.
	 */
	@Override
	public String getDiplayedName() {
		if (getName() != null && !getName().isEmpty()) {
			return getName();
		}
		if (commercialReference == null) {
			return getSerialNumber() == null ? null : getSerialNumber().toString();
		}
		return getShortReadonlyName();
	}

	@Override
	public Map<String, Object> getParamsFromProduct(boolean rollback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put(PRODUCT_ID, getId());
		params.put(PRODUCT_NAME, getDiplayedName());
		params.put(PRODUCT_SERIAL_NUMBER, getSerialNumber() == null ? null : getSerialNumber().toString());
		params.put(PRODUCT_EVENT_ADDRESS, getIndividualAddress() == null ? null : getIndividualAddress().getAddress());
		params.put(PRODUCT_MEDIA, getMedia() == null ? null : getMedia().toString());
		params.put(PRODUCT_PROFILE, getProfile() == null ? null : getProfile().toString());
		params.put(PRODUCT_EVENT_ROLLBACK, rollback);
		return params;
	}
}
