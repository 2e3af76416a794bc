package com.welvera.utils.session.impl;

import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Manager that must be used to ask for Coupler session.
 * This manager allow to open unique Coupler session even if parent method ask to open session twice.
 */
@Component
@Service(CouplerSessionManager.class)
public class CouplerSessionManager extends AbstractSessionManager {

    private volatile int sameOperationCounter = 0;

    /**
     * A null object opens nothing. A random UUID means the id never equals the running one, so
     * each call queues.
     */
    public void open(Object object) {
        if (object != null) {
            //operation is uniquely identified by object simple name + UUID
            open(object.getClass().getSimpleName() + UUID.randomUUID());
        }
    }

    @Override
    protected String getOperationId(String operation) {
        logger.debug("coupler session for {}: asked", operation);
        return operation;
    }


    @Override
    public void open(String operation) {
        // Reopening the running id only counts up. Each close then counts down first, so only the
        // last close ends the session.
        if (currentOperationId != null && currentOperationId.equals(operation)) {
            logger.debug("coupler session for {} is not opened as a session of same id is already running", operation);
            sameOperationCounter++;
        }
        else{
            super.open(operation);
        }
    }

    @Override
    protected void doOpen(String operation) {
        logger.debug("coupler session for {}: opened", operation);
    }

    @Override
    public void close() {
        if (sameOperationCounter > 0) {
            logger.debug("coupler session for {} is not closed as a session of same id is still running", currentOperationId);
            sameOperationCounter--;
        }else {
            super.close();
        }
    }

    @Override
    protected void doClose() {
        logger.debug("coupler session for {}: closed", currentOperationId);
    }
}
