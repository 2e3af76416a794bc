/*
 * Loads the installation's TP products and its RF products and hands both lists to
 * InstallationComparatorService for comparison. stop asks the same service to stop, so a running
 * comparison is ended through the service, not through this runnable.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.InstallationComparatorService;
import com.welvera.easy.services.product.ProductFilterBuilder;

import java.util.List;

/**
 * Runnable which compares products talk in TP & RF 
 *
 */
public class InstallationComparatorRunnable implements Runnable {

	private InstallationComparatorService installationComparatorService;
	private ProductDAO productDAO;
	
	public InstallationComparatorRunnable(
			final InstallationComparatorService installationComparatorService,
			final ProductDAO productDAO) {
		this.installationComparatorService = installationComparatorService;
		this.productDAO = productDAO;
	}

	@Override
	public void run() {
		List<Product> tpProducts = this.productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
		// RF products are filtered with withRfMixte(false), so mixed RF products are not in the RF
		// list sent for comparison.
		List<Product> rfProducts = this.productDAO.find(new ProductFilterBuilder()
				.withMediaType(MediaType.RF)
				.withRfMixte(false)
				.build());
		installationComparatorService.compareProducts(tpProducts,rfProducts);
	}
	
	public void stop() {
		installationComparatorService.stop();
	}
}
