package com.welvera.easy.services.relearning;

import com.welvera.easy.services.workflow.ProductWorkflowStep;

/**
 * Interface for workflow step to configure products
 */
public interface RelearningStep extends ProductWorkflowStep {

    /**
     * Gives the progress holder this step reports its counts into.
     */
    RelearningProgressInfo getProgressInfo();

}
