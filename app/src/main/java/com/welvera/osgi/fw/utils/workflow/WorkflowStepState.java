package com.welvera.osgi.fw.utils.workflow;

/**
 * The state of a workflow step. A step that fails may record why on its ERROR state, with
 * {@link #setFailureReason(Exception)}; the workflow manager collects the reason when the step
 * ends and clears it.
 */
public enum WorkflowStepState {
	PROCESSING,
	SUCCESS,
	ERROR;

	private Exception failureReason;

	/**
	 * Records why the step that is in this state failed.
	 */
	public synchronized void setFailureReason(Exception failureReason) {
		this.failureReason = failureReason;
	}

	/**
	 * @return the recorded reason, or null
	 */
	public synchronized Exception getFailureReason() {
		return failureReason;
	}
}
