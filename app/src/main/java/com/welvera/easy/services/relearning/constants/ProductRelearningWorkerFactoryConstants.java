package com.welvera.easy.services.relearning.constants;

/**
 * Constants used for relearning product factories.
 */
public class ProductRelearningWorkerFactoryConstants {
    //The factory for workers.
    public static final String RELEARNING_WORKER_FACTORY = "productRelearningWorker";
    //The factory for RF products.
    public static final String RF_PRODUCT_RELEARNING_STEP_FACTORY = "RfProductRelearningStepFactory";
    //The factory for TP channels of a product.
    public static final String TP_PRODUCT_CHANNEL_RELEARNING_STEP_FACTORY = "TpProductChannelRelearningStepFactory";
    //The factory for RF channels of a product.
    public static final String RF_PRODUCT_CHANNEL_RELEARNING_STEP_FACTORY = "RfProductChannelRelearningStepFactory";
    //The factory for group links.
    public static final String GROUP_LINK_RELEARNING_STEP_FACTORY = "GroupLinkRelearningStepFactory";
    //The last step factory
    public static final String CONSOLIDATION_RELEARNING_STEP_FACTORY = "ConsolidationRelearningStepFactory";

    /**
     * The factory for the validation step.
     */
    public static final String VALIDATION_RELEARNING_STEP_FACTORY = "ValidationRelearningStepFactory";
    //The first step for the chaining.
    public static final String INITIALIZER_RELEARNING_STEP_FACTORY = "InitializerRelearningStepFactory";


    /**
     * Constants holder only; the private constructor prevents instantiation.
     */
    private ProductRelearningWorkerFactoryConstants() {
        super();
    }
}
