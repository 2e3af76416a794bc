/*
 * Mutable progress holder for a relearning run: the current step plus counters of scanned and
 * relearned products and of newly relearned inputs and outputs, each with a plain getter and
 * setter. Every counter starts at zero, so readers see 0 before any update, while the step stays
 * null until it is set. In the document's workflow base class, steps receive one instance through
 * the "relearningInfo" component property. No synchronization is done here.
 */
package com.welvera.easy.services.relearning;

import com.welvera.easy.common.RelearningStepEnum;

/**
 * Use to store relearn current progress info.
 */
public class RelearningProgressInfo {

    /**
     * Starts null; no default step is chosen.
     */
    private RelearningStepEnum relearningStep;

    /**
     * The counters are boxed Integer, so a setter can store null, which then replaces the zero
     * default.
     */
    private Integer totalScannedProducts = 0;

    private Integer scannedProductsCount = 0;

    private Integer totalRelearnedProducts = 0;

    private Integer relearnedProductsCount = 0;

    /**
     * Kept apart from relearnedProductsCount; no code here keeps the two in step.
     */
    private Integer relearnedProductsTpCount = 0;

    private Integer newInputsRelearned = 0;

    private Integer newOutputsRelearned = 0;

    public RelearningStepEnum getRelearningStep() {
        return relearningStep;
    }

    public Integer getTotalScannedProducts() {
        return totalScannedProducts;
    }

    public Integer getScannedProductsCount() {
        return scannedProductsCount;
    }

    public Integer getTotalRelearnedProducts() {
        return totalRelearnedProducts;
    }

    public Integer getRelearnedProductsCount() {
        return relearnedProductsCount;
    }

    public Integer getRelearnedProductsTpCount() {
        return relearnedProductsTpCount;
    }

    public void setRelearnedProductsTpCount(Integer relearnedProductsTpCount) {
        this.relearnedProductsTpCount = relearnedProductsTpCount;
    }

    public Integer getNewInputsRelearned() {
        return newInputsRelearned;
    }

    public void setNewInputsRelearned(Integer newInputsRelearned) {
        this.newInputsRelearned = newInputsRelearned;
    }

    public Integer getNewOutputsRelearned() {
        return newOutputsRelearned;
    }

    public void setNewOutputsRelearned(Integer newOutputsRelearned) {
        this.newOutputsRelearned = newOutputsRelearned;
    }

    public void setRelearningStep(RelearningStepEnum relearningStep) {
        this.relearningStep = relearningStep;
    }

    public void setTotalScannedProducts(Integer totalScannedProducts) {
        this.totalScannedProducts = totalScannedProducts;
    }

    public void setScannedProductsCount(Integer scannedProductsCount) {
        this.scannedProductsCount = scannedProductsCount;
    }

    public void setTotalRelearnedProducts(Integer totalRelearnedProducts) {
        this.totalRelearnedProducts = totalRelearnedProducts;
    }

    public void setRelearnedProductsCount(Integer relearnedProductsCount) {
        this.relearnedProductsCount = relearnedProductsCount;
    }

}
