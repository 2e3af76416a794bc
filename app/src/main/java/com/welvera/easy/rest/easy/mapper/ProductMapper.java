/*
 * Copies a Product into a new ProductDTO. Optional fields such as state, serial number, profile,
 * version and individual address become null when absent, and enumerations become their int
 * values. The read-only name comes from a translation key made from the commercial reference and
 * translated into the requested language. The list method passes the same language and translation
 * manager to each product.
 */
package com.welvera.easy.rest.easy.mapper;

import com.welvera.easy.product.Product;
import com.welvera.easy.rest.easy.dto.ProductDTO;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps products to ProductDTO. Enumerations are carried as their int values; the read-only name is
 * the catalog description of the product translated in the language of the request. The channel
 * ids are filled in by the REST service.
 */
public class ProductMapper {

	/**
	 * The commercial reference is appended to this prefix, so a reference "ABC123" gives the key
	 * "catalog.product.productdescription.ABC123".
	 */
	private static final String PRODUCT_DESCRIPTION_KEY = "catalog.product.productdescription.";

	public ProductDTO productToProductDTO(String language, TranslationManager translationManager, Product product) {
		if (product == null) {
			return null;
		}
		ProductDTO productDTO = new ProductDTO();
		productDTO.setId(String.valueOf(product.getId()));
		productDTO.setIndex(product.getIndex());
		productDTO.setName(product.getName());
		productDTO.setCatalogId(product.getProductCatalogReference());
		productDTO.setUse(product.getUsage());
		productDTO.setLandmark(product.getLandmark());
		productDTO.setLocationId(product.getLocation());
		productDTO.setCreationDate(DateTimeMapper.asString(product.getCreateDate()));
		productDTO.setState(product.getState() == null ? null : product.getState().getIntValue());
		productDTO.setSerialNumber(product.getSerialNumber() == null ? null : product.getSerialNumber().toString());
		// When the product has no media, the DTO's media type is not set at all, unlike the other
		// optional fields, which are set explicitly to null.
		if (product.getMedia() != null) {
			productDTO.setMediaType(product.getMedia().getIntValue());
		}
		productDTO.setProductProfile(product.getProfile() == null ? null : product.getProfile().getIntValue());
		productDTO.setVersion(product.getVersion() == null ? null : String.valueOf(product.getVersion()));
		productDTO.setNew(product.isNew());
		productDTO.setRepeatable(product.isRepeatable());
		productDTO.setRepeater(product.isRepeater());
		productDTO.setCanBeReplaced(product.isCanBeReplaced());
		productDTO.setCanDuplicate(product.isCanDuplicate());
		productDTO.setRfUnidir(product.isRfUnidir());
		productDTO.setRfMixte(product.isRfMixte());
		productDTO.setIndividualAddress(product.getIndividualAddress() == null ? null : product.getIndividualAddress()
				.toString());
		productDTO.setShortReadonlyname(product.getShortReadonlyName());
		// Without a translation manager or a commercial reference there is no key to look up, so
		// the read-only name is left unset. The language is passed to the translation manager
		// unchanged.
		if (translationManager != null && product.getCommercialReference() != null) {
			productDTO.setReadonlyname(translationManager.translate(language,
					PRODUCT_DESCRIPTION_KEY + product.getCommercialReference()));
		}
		return productDTO;
	}

	public List<ProductDTO> productsToProductDTOs(String language, TranslationManager translationManager,
			Collection<Product> products) {
		// A null collection gives an empty list, and a null product inside it gives a null entry.
		List<ProductDTO> productDTOs = new ArrayList<ProductDTO>();
		if (products != null) {
			for (Product product : products) {
				productDTOs.add(productToProductDTO(language, translationManager, product));
			}
		}
		return productDTOs;
	}
}
