package com.welvera.easy.common;

import com.welvera.easy.services.workflow.WorkflowState;

/**
 * <code>RelearningStepEnum</code> enumeration which embed all the necessary step for an relearning. <br>
 */
public enum RelearningStepEnum implements WorkflowState {

    /**
     * Codes 0 to 4 follow declaration order and are exposed through WorkflowState.
     */
    INITIALIZING(0),

    RF_SCANNING(1),

    RF_RELEARNING(2),

    TP_RELEARNING(3),

    FINALIZING(4);

    private int intValue;

    /**
     * Constructor
     *
     * @param intValue
     */
    private RelearningStepEnum(int intValue) {
        this.intValue = intValue;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.workflow.WorkflowState#getIntValue()
     */
    @Override
    public int getIntValue() {
        return intValue;
    }
}
