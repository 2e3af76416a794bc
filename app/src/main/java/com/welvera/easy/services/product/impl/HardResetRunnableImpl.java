/*
 * Runnable component whose work asks the reset service inherited from AbstractResetRunnable to
 * hard reset all known products.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.services.product.HardResetRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(HardResetRunnable.class)
public class HardResetRunnableImpl extends AbstractResetRunnable
		implements HardResetRunnable {

	@Override
	public void doRun() {
		this.resetService.hardResetAllKnownProducts();
	}
}
