/*
 * Discovery workflow states exposed as WorkflowState, each with an explicit integer code from IDLE
 * 0 to FINISHED 5.
 */
package com.welvera.easy.common;

import com.welvera.easy.services.workflow.WorkflowState;

public enum DiscoveryState implements WorkflowState {
    IDLE(0), RUNNING(1), FAILED(2), CANCELING(3), CANCELED(4), FINISHED(5);
	private int intValue;

	private DiscoveryState(final int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
