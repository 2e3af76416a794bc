/*
 * Gives each discovery step one method that exposes its DiscoveryProgressInfo progress record.
 */
package com.welvera.easy.services.product.workflow;

public interface DiscoveryStep {

    DiscoveryProgressInfo getProgressInfo();
}
