package com.welvera.osgi.fw.utils.workflow;

/**
 * A condition on which a workflow step leads to another step; implemented by the enumerations of
 * conditions of each workflow.
 */
public interface WorkflowStepCondition {
}
