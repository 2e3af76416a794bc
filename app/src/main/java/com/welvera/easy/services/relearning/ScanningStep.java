package com.welvera.easy.services.relearning;

/**
 * Interface for workflow steps doing scanning
 */
public interface ScanningStep {
    /**
     * Stop in the middle of the scanning step
     *
     * @param userStopped if stop is user-initiated (click on stop button) or not (exception...)
     */
    void stopScanning(boolean userStopped);

}
