/*
 * Applies one coupler discovery result to the installation comparator. It loads RF products that
 * are not RF-mixte. Only while the comparator waits for a coupler does it act: on COUPLER_FOUND it
 * compares those products, and on any other result, including null, it tells the comparator to
 * stop waiting.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.CouplerConflictCauseEnum;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.InstallationComparatorService;
import com.welvera.easy.services.product.ProductFilterBuilder;

import java.util.List;

public class CouplerDiscoveryResultRunnable implements Runnable {

	private InstallationComparatorService installationComparatorService;
	private ProductDAO productDAO;
	private CouplerConflictCauseEnum couplerDiscoveryResult;

	public CouplerDiscoveryResultRunnable(final InstallationComparatorService installationComparatorService,
			final ProductDAO productDAO, final CouplerConflictCauseEnum couplerDiscoveryResult) {
		this.installationComparatorService = installationComparatorService;
		this.productDAO = productDAO;
		this.couplerDiscoveryResult = couplerDiscoveryResult;
	}

	@Override
	public void run() {
		// The product query runs before the waiting check, so it happens on every run.
		final List<Product> rfProducts = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.RF).withRfMixte(false).build());
		if (installationComparatorService.isWaitingForCoupler()) {
			// Called on the constant, so a null result falls through to the else branch.
			if (CouplerConflictCauseEnum.COUPLER_FOUND.equals(couplerDiscoveryResult)) {
				installationComparatorService.compareRfProducts(rfProducts);
			}
			else {
				installationComparatorService.stopWaitingForCoupler();
			}
		}
	}
}
