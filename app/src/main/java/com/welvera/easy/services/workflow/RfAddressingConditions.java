package com.welvera.easy.services.workflow;

import com.welvera.osgi.fw.utils.workflow.WorkflowStepCondition;

/**
 * Conditions for addressing steps in case of RF workflow
 */
public enum RfAddressingConditions implements WorkflowStepCondition {
    /**
     * Each value is a condition a workflow transition can be keyed on.
     */
    ALWAYS,
    ONSUCCESS,
    ONERROR,
    ON_SUCCESS_NO_IA,
    ADDRESS_UNAVAILABLE

}
