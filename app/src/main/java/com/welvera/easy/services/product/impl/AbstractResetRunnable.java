/*
 * Runs a hard-reset operation one at a time and tracks its progress as a DiscoveryState. run()
 * wraps the subclass's doRun() and moves the state from IDLE through RUNNING to FINISHED. stop()
 * halts the injected ResetService and marks the operation CANCELED.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.services.product.HardReset;
import com.welvera.easy.services.product.ResetService;
import com.welvera.easy.services.product.utils.AbstractExclusiveProductOperation;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component
public abstract class AbstractResetRunnable extends AbstractExclusiveProductOperation implements HardReset {

	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	@Reference
	protected ResetService resetService;
	private DiscoveryState state = DiscoveryState.IDLE;

	@Override
	public void run() {
		// Re-entry guard only. A FINISHED or CANCELED runnable can be run again. If doRun throws,
		// the state still leaves RUNNING so later runs are not blocked.
		if (state == DiscoveryState.RUNNING) {
			return;
		}
		state = DiscoveryState.RUNNING;
		try {
			doRun();
		} finally {
			// Only a run that nobody stopped ends as FINISHED; if stop() ran during doRun, the
			// CANCELED state it set is kept.
			if (state == DiscoveryState.RUNNING) {
				state = DiscoveryState.FINISHED;
			}
		}
	}

	protected abstract void doRun();

	@Override
	public void stop() {
		resetService.stop();
		state = DiscoveryState.CANCELED;
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}

	protected void bindResetService(ResetService resetService) {
		this.resetService = resetService;
	}

	/**
	 * Clears the field only when the departing service is the bound one, so a newer binding
	 * survives.
	 */
	protected void unbindResetService(ResetService resetService) {
		if (this.resetService == resetService) {
			this.resetService = null;
		}
	}

}
