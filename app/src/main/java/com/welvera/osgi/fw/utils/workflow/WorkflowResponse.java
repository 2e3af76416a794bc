package com.welvera.osgi.fw.utils.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of a workflow run: whether it succeeded, and the reasons recorded by the steps
 * that failed.
 */
public class WorkflowResponse {

	private final boolean success;

	private final List<Exception> failureReasons;

	public WorkflowResponse(boolean success, Collection<Exception> failureReasons) {
		this.success = success;
		this.failureReasons = failureReasons == null ? new ArrayList<Exception>() : new ArrayList<Exception>(failureReasons);
	}

	/**
	 * @return true when every step run ended in success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return the failure reasons recorded by the steps, in their order
	 */
	public List<Exception> getFailureReasons() {
		return Collections.unmodifiableList(failureReasons);
	}
}
