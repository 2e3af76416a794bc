package com.welvera.easy.services.relearning;

import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.easy.services.product.ProductWorker;

/**
 * This service configures a worker used to read a discovered product parameters
 * (topology, domain address, serial number, version and channels
 * configuration). Then it tries to map AKC configuration on discovered product
 * to topology created from current xml file (if one) and relearn product
 * configuration when possible.
 */
public interface ProductRelearningWorker extends ProductWorker {

    /**
     * Stops the discovery.
     */
    void stopScanning();

    /**
     * Gives information about the relearned products.
     *
     * @return the relearning information
     */
    MappableRelearning getRelearningInfo();

    /**
     * Finishes relearning process.
     */
    void finishRelearning();

    /**
     * Sets the thread count.
     *
     * @param threadCount
     */
    void setThreadCount(int threadCount);
}
