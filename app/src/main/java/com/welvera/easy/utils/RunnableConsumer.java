/*
 * Drains queued work from a RunnableManager on whichever thread runs this consumer. isRunning lets
 * subclasses see whether the loop is active.
 */
package com.welvera.easy.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls {@link RunnableManager#tryExecutingNext()} until it returns false.
 */
public class RunnableConsumer implements Runnable {

    /**
     * False before run starts, true while looping, and reset to false by the call that ends the
     * loop.
     */
    private boolean continueConsuming = false;
    private final RunnableManager rm;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected RunnableConsumer(RunnableManager rm) {
        this.rm = rm;
    }

    protected boolean isRunning() {
        return continueConsuming;
    }

    @Override
    public void run() {
        continueConsuming = true;
        while (continueConsuming) {
            continueConsuming = rm.tryExecutingNext();
        }
    }
}
