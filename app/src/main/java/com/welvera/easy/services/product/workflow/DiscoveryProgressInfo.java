/*
 * Holds mutable progress for a product discovery: the current step plus counters for products
 * discovered, products processed, new RF products, and new inputs and outputs. Every counter
 * starts at 0. clear() returns the object to the state left by the no-argument constructor, with
 * no step, so an instance can be reset rather than replaced.
 */
package com.welvera.easy.services.product.workflow;

import com.welvera.easy.common.DiscoveryStepEnum;

public class DiscoveryProgressInfo {
    
    private DiscoveryStepEnum discoveryStep;
    /**
     * Counters are boxed Integers and the setters accept any value, so a getter returns null after
     * a null is set, and unboxing that value throws a NullPointerException.
     */
    private Integer discoveredProductsCount = 0;
    private Integer processedProductsCount= 0;
    private Integer newProductsRfDiscovered = 0;
    private Integer newInputsDiscovered = 0;
    private Integer newOutputsDiscovered = 0;
    
    /**
     * Sets only the step and the discovered count; the other counters keep their start value of 0.
     */
    public DiscoveryProgressInfo(DiscoveryStepEnum discoveryStep, Integer discoveredProductsCount) {
        super();
        this.discoveryStep = discoveryStep;
        this.discoveredProductsCount = discoveredProductsCount;
    }
    public DiscoveryProgressInfo() {
        super();
    }
    public DiscoveryStepEnum getDiscoveryStep() {
        return discoveryStep;
    }
    public Integer getDiscoveredProductsCount() {
        return discoveredProductsCount;
    }
    public Integer getProcessedProductsCount() {
        return processedProductsCount;
    }
    public Integer getNewProductsRfDiscovered() {
        return newProductsRfDiscovered;
    }
    public Integer getNewInputsDiscovered() {
        return newInputsDiscovered;
    }
    public Integer getNewOutputsDiscovered() {
        return newOutputsDiscovered;
    }
    public void setNewProductsRfDiscovered(Integer newProductsRfDiscovered) {
        this.newProductsRfDiscovered = newProductsRfDiscovered;
    }
    public void setDiscoveryStep(DiscoveryStepEnum discoveryStep) {
        this.discoveryStep = discoveryStep;
    }
    public void setDiscoveredProductsCount(Integer discoveredProductsCount) {
        this.discoveredProductsCount = discoveredProductsCount;
    }
    public void setProcessedProductsCount(Integer processedProductsCount) {
        this.processedProductsCount = processedProductsCount;
    }
    public void setNewInputsDiscovered(Integer newInputsDiscovered) {
        this.newInputsDiscovered = newInputsDiscovered;
    }
    public void setNewOutputsDiscovered(Integer newOutputsDiscovered) {
        this.newOutputsDiscovered = newOutputsDiscovered;
    }
    public void clear() {
        // The step goes back to null, not to any enum constant.
        discoveryStep = null;
        discoveredProductsCount = 0;
        processedProductsCount= 0;
        newProductsRfDiscovered = 0;
        newInputsDiscovered = 0;
        newOutputsDiscovered = 0;
    }

}
