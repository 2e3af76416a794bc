package com.welvera.easy.services.reportgenerator.data;

import com.welvera.easy.product.Product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product in the report: the product itself, what the catalog tells about it (commercial
 * reference, description), its translated location, the uses of its channels and its translated
 * parameters.
 */
public class ProductReportDO {

	private final Product product;

	private String commercialReference;

	private String translatedDescription;

	private String translatedLocation;

	private String completeTranslatedLocationsPath;

	private boolean input;

	/** One use per reported channel of the product, in the order the channels are reported. */
	private final List<UseReportDO> translatedUses = new ArrayList<UseReportDO>();

	/** Translated parameter name to translated value, in the order they are added. */
	private final Map<String, String> translatedParameters = new LinkedHashMap<String, String>();

	/**
	 * @param product
	 *            the product of the installation
	 */
	public ProductReportDO(final Product product) {
		this.product = product;
	}

	public Product getProduct() {
		return product;
	}

	/**
	 * @return the name of the product: the name given by the user, or its default name
	 */
	public String getName() {
		return product.getDiplayedName();
	}

	/**
	 * @return the commercial reference followed by the index of the product ("REF - 2"), the
	 *         reference alone without index, or null when the catalog does not know the product
	 */
	public String getShortReadOnlyName() {
		if (commercialReference == null) {
			return null;
		}
		return product.getIndex() == null ? commercialReference : commercialReference + " - " + product.getIndex();
	}

	public String getCommercialReference() {
		return commercialReference;
	}

	public void setCommercialReference(final String commercialReference) {
		this.commercialReference = commercialReference;
	}

	public String getTranslatedDescription() {
		return translatedDescription;
	}

	public void setTranslatedProductDescription(final String translatedDescription) {
		this.translatedDescription = translatedDescription;
	}

	public String getTranslatedLocation() {
		return translatedLocation;
	}

	public void setTranslatedLocation(final String translatedLocation) {
		this.translatedLocation = translatedLocation;
	}

	public String getCompleteTranslatedLocationsPath() {
		return completeTranslatedLocationsPath;
	}

	public void setCompleteTranslatedLocationsPath(final String completeTranslatedLocationsPath) {
		this.completeTranslatedLocationsPath = completeTranslatedLocationsPath;
	}

	/**
	 * @return true when at least one of the channels of the product is an input
	 */
	public boolean isInput() {
		return input;
	}

	public void setInput(final boolean input) {
		this.input = input;
	}

	public List<UseReportDO> getTranslatedUse() {
		return translatedUses;
	}

	public void addTranslatedUse(final UseReportDO use) {
		translatedUses.add(use);
	}

	public Map<String, String> getTranslatedProductParameters() {
		return translatedParameters;
	}

	/**
	 * A parameter added twice keeps its first position and takes the last value.
	 */
	public void addParameter(final String translatedName, final String translatedValue) {
		translatedParameters.put(translatedName, translatedValue);
	}
}
