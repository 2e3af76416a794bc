package com.welvera.easy.services.relearning.constants;

/**
 * Constants used by the relearning manager.
 */
public class RelearningManagerConstants {

    //The default value for the count of read threads during discovery.
    public static final int DISCOVERY_THREAD_COUNT = 4;

    //Label for configuration of thread count.
    public static final String DISCOVERY_THREAD_COUNT_LABEL = "discovery thread count";

    //Description for configuration of thread count.
    public static final String DISCOVERY_THREAD_COUNT_DESC = "Count of threads reading products on bus during discovery.";

    //The name of the configuration.
    public static final String DISCOVERY_THREAD_COUNT_NAME = "discoveryThreadCount";

    /**
     * Constants holder only; the private constructor prevents instances and subclasses, since none
     * are needed.
     */
    private RelearningManagerConstants() {
        super();
    }
}
