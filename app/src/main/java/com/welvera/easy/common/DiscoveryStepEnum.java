/*
 * Discovery workflow steps exposed as WorkflowState, coded 0 to 5 from TP product discovery
 * through product configuration; the codes are explicit values, not ordinals.
 */
package com.welvera.easy.common;

import com.welvera.easy.services.workflow.WorkflowState;

public enum DiscoveryStepEnum implements WorkflowState {
	TP_PRODUCT_DISCOVERY(0), TP_PRODUCT_ADDRESSING(1), RF_PRODUCT_DISCOVERY(2), CHANNELS_CREATION(3), PRODUCT_VERSION_READING(
			4), PRODUCT_CONFIGURATION(5);
	private int intValue;

	private DiscoveryStepEnum(final int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}
}
