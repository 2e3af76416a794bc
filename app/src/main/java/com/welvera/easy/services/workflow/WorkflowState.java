package com.welvera.easy.services.workflow;

/**
 * The state of a workflow or of one of its steps, told by a fixed number.
 */
public interface WorkflowState {

	/**
	 * @return the number of the state
	 */
	int getIntValue();
}
