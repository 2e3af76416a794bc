package com.welvera.easy.services.workflow;

import com.welvera.easy.common.DiscoveryState;

/**
 * This interface represents a discovery step, or msd, etc
 * A step can start, stop and execute any treatment on a product.
 *
 */
public interface LinearWorkflowStep {

    /**
     * Starts the step treatment
     *
     */
    WorkflowState start() throws Exception;

    /**
     * Stops the step treatment
     *
     */
    WorkflowState stop();

    /**
     * Gives the state of the step treatment
     *
     */
    WorkflowState getState();

    /**
     *
     * Sets the workflow step state.
     *
     * @param state the state
     */
    void setState(DiscoveryState state);

    /**
     * Is the step finished.
     * @return
     */
    boolean isFinished();
}
