package com.welvera.osgi.fw.utils.workflow;

/**
 * The state of a workflow step. A step that fails may record why on its ERROR state, with
 * {@link #setFailureReason(Exception)}; the workflow manager collects the reason when the step
 * ends and clears it. The reason is kept per thread, the one that runs the workflow, so
 * workflows running at the same time do not see each other's reasons.
 */
public enum WorkflowStepState {
	PROCESSING,
	SUCCESS,
	ERROR;

	private final ThreadLocal<Exception> failureReason = new ThreadLocal<Exception>();

	/**
	 * Records why the step that is in this state failed.
	 */
	public void setFailureReason(Exception failureReason) {
		this.failureReason.set(failureReason);
	}

	/**
	 * @return the recorded reason, or null
	 */
	public Exception getFailureReason() {
		return failureReason.get();
	}
}
