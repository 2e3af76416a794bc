package com.welvera.osgi.fw.utils.workflow;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One step of a workflow: {@link #process(Object)} does its work and sets its state, then
 * {@link #getNextStep()} chooses, from the transitions declared with
 * {@link #on(WorkflowStepCondition, AbstractWorkflowStep)}, the step that follows (null to end).
 */
public abstract class AbstractWorkflowStep {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final String name;

	private volatile WorkflowStepState state;

	private final Map<WorkflowStepCondition, AbstractWorkflowStep> transitions = new HashMap<WorkflowStepCondition, AbstractWorkflowStep>();

	protected AbstractWorkflowStep(String name) {
		this.name = name;
	}

	/**
	 * Declares the step that follows this one on a condition, in place of an earlier one.
	 */
	public void on(WorkflowStepCondition condition, AbstractWorkflowStep nextStep) {
		transitions.put(condition, nextStep);
	}

	/**
	 * @return the step that follows this one on the condition, or null when none is declared
	 */
	protected AbstractWorkflowStep getStep(WorkflowStepCondition condition) {
		return transitions.get(condition);
	}

	/**
	 * Does the work of the step.
	 *
	 * @param parameter
	 *            the result of the previous step (null for the first one)
	 * @return the result handed to the next step
	 */
	public abstract Object process(Object parameter);

	/**
	 * @return the step to run after this one, or null when the workflow ends
	 */
	public abstract AbstractWorkflowStep getNextStep();

	public WorkflowStepState getState() {
		return state;
	}

	/**
	 * Sets the state of the step; a failure reason left on that state by an earlier step is
	 * cleared.
	 */
	protected void setState(WorkflowStepState state) {
		if (state != null) {
			state.setFailureReason(null);
		}
		this.state = state;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
