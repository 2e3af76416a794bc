package com.welvera.easy.services.workflow;

import com.welvera.osgi.fw.utils.workflow.WorkflowStepCondition;

/**
 * Conditions for relearning steps in case of RF workflow
 */
public enum RfRelearningConditions implements WorkflowStepCondition {
    /**
     * Each value is a condition a workflow transition can be keyed on.
     */
    ALWAYS,
    ONSUCCESS,
    ONERROR,
    NOCOUPLER,
    STARTDISCOVERYAGAIN
}
