package com.welvera.osgi.fw.utils.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the steps of a workflow one after another, from {@link #getFirstStep()}, each one being
 * handed the result of the previous one. The run succeeds when every step that ran ended in
 * {@link WorkflowStepState#SUCCESS} (for a step run several times, its last run counts).
 * When stopped, the run ends after the current step and {@link #afterStop()} is called.
 */
public abstract class AbstractWorkflowManager implements WorkflowManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private volatile boolean stopped;

	@Override
	public synchronized WorkflowResponse launch() {
		stopped = false;
		Map<AbstractWorkflowStep, WorkflowStepState> lastStates = new LinkedHashMap<AbstractWorkflowStep, WorkflowStepState>();
		List<Exception> failureReasons = new ArrayList<Exception>();
		AbstractWorkflowStep step = getFirstStep();
		Object parameter = null;
		while (step != null && !stopped) {
			logger.debug("workflow step {} starts", step.getName());
			try {
				parameter = step.process(parameter);
			} catch (RuntimeException e) {
				logger.error("workflow step {} failed", step.getName(), e);
				step.setState(WorkflowStepState.ERROR);
				WorkflowStepState.ERROR.setFailureReason(e);
			}
			WorkflowStepState state = step.getState();
			lastStates.put(step, state);
			if (state != null && state.getFailureReason() != null) {
				failureReasons.add(state.getFailureReason());
				state.setFailureReason(null);
			}
			logger.debug("workflow step {} ends in state {}", step.getName(), state);
			step = step.getNextStep();
		}
		boolean success = !stopped && !lastStates.isEmpty();
		for (WorkflowStepState state : lastStates.values()) {
			if (!WorkflowStepState.SUCCESS.equals(state)) {
				success = false;
			}
		}
		if (stopped) {
			logger.info("workflow stopped");
			afterStop();
		}
		return new WorkflowResponse(success, failureReasons);
	}

	@Override
	public void stop() {
		stopped = true;
	}

	/**
	 * @return the step the workflow starts with
	 */
	public abstract AbstractWorkflowStep getFirstStep();

	/**
	 * Called at the end of a run that was stopped.
	 */
	protected abstract void afterStop();
}
