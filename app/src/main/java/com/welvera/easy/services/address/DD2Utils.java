/*
 * Static helpers that find a product's catalog entry and copy its fields onto the product, plus
 * one that builds an event parameter map. Both fill methods go through getProductInCatalog, which
 * keys the lookup on the catalog reference and raw channel info held in the product's DD2. The
 * product's DD2 and its catalog reference must therefore be non-null, or the lookup throws
 * NullPointerException. A null catalog entry means the product is unknown: the fill methods then
 * leave the product unchanged.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogConstants;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers methods to manage DD2
 *
 */
public final class DD2Utils {

	private static Logger logger = LoggerFactory.getLogger(DD2Utils.class);

	private DD2Utils() {
	}

	/**
	 * Set the configuration index of the product. Find the value using the
	 * mask version of the product's catalog entry.
	 * 
	 * @param product
	 * @param catalogService
	 */
	public static void fillConfigurationObjectIndex(Product product, CatalogService catalogService) {
		ProductCatalog productCatalog = getProductInCatalog(product, catalogService);
		if (getProductInCatalog(product, catalogService) != null) {

			// Maps the entry's mask version to an object index. A null result keeps whatever index
			// the product already had.
			Integer configurationObjectIndex = CatalogConstants
					.getConfigurationObjectIndexForMaskVersion(productCatalog.getMaskVersion());
			if (configurationObjectIndex != null) {
				product.setConfigurationObjectIndex(configurationObjectIndex);
			}
		}
	}

	/**
	 * Fill product info using catalog
	 * 
	 * @param product
	 * @param catalogService
	 */
	public static void fillInfoFromCatalog(Product product, CatalogService catalogService) {
		ProductCatalog productCatalog = getProductInCatalog(product, catalogService);
		if (productCatalog != null) {
			product.setNeedsAMSync(productCatalog.isUseRunStateControl());
			product.setNeedRestartAfterDwld(productCatalog.isRestartAfterDwldRequired());
			product.setProductCatalogReference(productCatalog.getId());
			if (productCatalog.getEModeDeviceObjectIndex() != null) {
				// The catalog gives the index as a decimal string, for example "12", which becomes
				// 12. A non-numeric string throws NumberFormatException, and intValue keeps only
				// the low 32 bits of larger values.
				product.seteModeObjectIndex(new BigInteger(productCatalog.getEModeDeviceObjectIndex()).intValue());
			}
			product.setRfMixte(productCatalog.isIsRfMixte());
			product.setRepeatable(productCatalog.isIsRepeater());

			product.setCommercialReference(productCatalog.getCommercialReference());
		} else {
			// WARNING UNKNOWN PRODUCT
			logger.warn("Unknown product in catalog "
					+ product.getDD2().getProductCatalogReference().toString());
		}
	}

	/**
	 * Returns the catalog service's answer unchanged. Callers treat null as an unknown product.
	 */
	public static ProductCatalog getProductInCatalog(Product product,
			CatalogService catalogService) {
		String catalogReference = product.getDD2().getProductCatalogReference().toString();
		return catalogService.getProduct(catalogReference, product.getDD2().getRawChannelInfo());
	}

	/**
	 * Every value is null-guarded, so a product with missing fields still yields all seven keys,
	 * some mapped to null. Strings and ints are stored rather than the raw objects.
	 */
	public static  Map<String, Object> createParamEvents(Product product) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("product.id", product.getId());
        params.put("product.media", product.getMedia() == null ? null : product.getMedia().getIntValue());
        params.put("product.profile", product.getProfile() == null ? null : product.getProfile().getIntValue());
        params.put("product.serialNumber", product.getSerialNumber() == null ? null : product.getSerialNumber().toString());
        params.put("product.address", product.getIndividualAddress() == null ? null : product.getIndividualAddress().toString());
        params.put("product.catalogRef", product.getProductCatalogReference() == null ? null : product.getProductCatalogReference());
        params.put("configurationObjectIndex", product.getConfigurationObjectIndex() == null ? null : product.getConfigurationObjectIndex().toString());
        // The channel info key is added only when a DD2 exists. Without one the key is absent, not
        // mapped to null.
        if (product.getDD2() != null) {
            params.put("product.channelInfo", product.getDD2().getRawChannelInfo());
        }
        return params;
    }
}
