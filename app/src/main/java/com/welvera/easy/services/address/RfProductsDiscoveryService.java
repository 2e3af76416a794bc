/*
 * Combines the linear workflow and discovery step contracts without adding any methods.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.services.product.workflow.DiscoveryStep;
import com.welvera.easy.services.workflow.LinearWorkflowStep;

public interface RfProductsDiscoveryService extends LinearWorkflowStep, DiscoveryStep {

}
