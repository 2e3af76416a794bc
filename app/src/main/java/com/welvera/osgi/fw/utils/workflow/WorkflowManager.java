package com.welvera.osgi.fw.utils.workflow;

/**
 * Runs a workflow of steps.
 */
public interface WorkflowManager {

	/**
	 * Runs the workflow from its first step until a step has no next step, or until it is
	 * stopped.
	 *
	 * @return the outcome of the run
	 */
	WorkflowResponse launch();

	/**
	 * Stops the running workflow once its current step is done.
	 */
	void stop();
}
