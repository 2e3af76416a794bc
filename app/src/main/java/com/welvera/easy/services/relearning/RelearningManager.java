package com.welvera.easy.services.relearning;

import com.welvera.easy.relearning.MappableRelearning;

/**
 * Drives a whole relearning run; finishRelearning is documented as called automatically once the
 * run ends.
 */
public interface RelearningManager {
    public void startRelearning();

    /**
     * Interrupts relearning.
     */
    public void stopRelearning();

    /**
     * Stops discovery if started manually.
     */
    public void stopScanning();

    /*
     * gives information about relearned product
     */
    MappableRelearning getRelearningInfo();

    /**
     * Cleans up the relearning.
     */
    void clean();

    /**
     * Is automatically called when the relearning is finished
     */
    void finishRelearning();
}
