/*
 * Serializes sessions between threads: open queues an operation id, blocks until its id heads the
 * queue (or the queue is empty) and no session is running, then marks a session running and calls
 * the subclass open hook. close, under the same monitor, runs the close hook, clears the running
 * state and wakes all waiters. The running-session check gives up after one minute, so a session
 * never closed delays later openers only that long. Subclasses supply the id mapping and the open
 * and close hooks.
 */
package com.welvera.utils.session.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSessionManager {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    private static final long TERMINATING_WAIT_TIMEOUT_MS = 10 * 1000;
    private static final int MAX_WAITING_OPERATIONS = 1000;
    private static final int OPERATION_TIMEOUT_MIN = 1;
    protected String currentOperationId;
    private final Object synchSession = new Object();
    private volatile boolean isSessionRunning = false;
    protected BlockingQueue<String> waitingOperations = new ArrayBlockingQueue<String>(
            MAX_WAITING_OPERATIONS);

    public void open(String operation) {
        String operationId = getOperationId(operation);
        try {
            // offer does not block; when 1000 ids are already queued this id is never the head, so
            // it proceeds only once the queue is empty.
            if (!waitingOperations.offer(operationId)) {
                logger.error(
                        "operation {} can not be added to queue. This operation will be executed when queue will be empty.",
                        operationId);
            }
            waitForOperationTurn(operationId);
            isSessionRunning = true;
            currentOperationId = operationId;
            doOpen(operationId);
        } finally {
            // Runs even if doOpen throws, so a failed opener cannot stay at the head and block
            // everyone queued behind it.
            waitingOperations.remove(operationId);
        }
    }

    protected abstract String getOperationId(String operation);

    protected abstract void doOpen(String operation);

    protected void waitForOperationTurn(String operationId) {
        synchronized (synchSession) {
            DateTime timeout = DateTime.now().plusMinutes(OPERATION_TIMEOUT_MIN);
            boolean interrupted = false;
            // Waits while a session runs (for at most one minute) or while another id heads the
            // queue. The 10 s wait rechecks the timeout even without a notify. An interrupt is
            // logged and waiting goes on, since callers close the session in finally; the interrupt
            // status is restored once the wait ends.
            while ((isSessionRunning && DateTime.now().isBefore(timeout)) || isNotNext(operationId)) {
                try {
                    synchSession.wait(TERMINATING_WAIT_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    logger.error("thread interrupted while waiting", e);
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            if (DateTime.now().isAfter(timeout)) {
                logger.error("stop waiting for coupler session end, timeout reached");
            }
        }
    }

    private boolean isNotNext(String operationId) {
        String nextOperationId = waitingOperations.peek();
        // An empty queue counts as this id's turn; a null id with anything queued never does.
        return nextOperationId != null && !nextOperationId.equals(operationId);
    }

    public void close() {
        synchronized (synchSession) {
            doClose();
            isSessionRunning = false;
            currentOperationId = null;
            synchSession.notifyAll();
        }
    }

    protected abstract void doClose();

    public void waitUntilFinished() {
        // Repeats because each wait may end on the one-minute timeout while the session is still
        // running.
        while (isSessionRunning) {
            waitForOperationTurn(null);
        }
    }

}
