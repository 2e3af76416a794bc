/*
 * Runnable component whose work asks the inherited reset service to hard reset RF products that
 * are not known to the installation.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.services.product.HardResetUnknownRfProductsRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(HardResetUnknownRfProductsRunnable.class)
public class HardResetUnknownRfProductsRunnableImpl extends AbstractResetRunnable
		implements HardResetUnknownRfProductsRunnable {

	@Override
	public void doRun() {
		this.resetService.hardResetUnknownRfProducts();
	}
}
