/*
 * Runnable component whose work asks the inherited reset service to hard reset TP products that
 * are not known to the installation.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.services.product.HardResetUnknownTpProductsRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(HardResetUnknownTpProductsRunnable.class)
public class HardResetUnknownTpProductsRunnableImpl extends AbstractResetRunnable
		implements HardResetUnknownTpProductsRunnable {

	@Override
	public void doRun() {
		this.resetService.hardResetUnknownTpProducts();
	}
}
