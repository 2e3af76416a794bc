/*
 * Workflow states for building links, each carrying the fixed integer code that getIntValue
 * returns: IDLE 0, RUNNING 1, FAILED 2.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.services.workflow.WorkflowState;

public enum BuildingLinkState implements WorkflowState {
    IDLE(0), RUNNING(1), FAILED(2);

    private int intValue;

    private BuildingLinkState(int value) {
        this.intValue = value;
    }

    @Override
    public int getIntValue() {

        return intValue;
    }

}
