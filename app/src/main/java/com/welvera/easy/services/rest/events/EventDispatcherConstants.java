/*
 * Builds the REST event topic strings by joining a fixed root, an area segment and a state suffix,
 * and each piece starts with a slash. The segment and suffix pieces are private, and only the
 * finished topics are public. EventDispatcherImpl uses the public values as the targets of its
 * internal-to-REST topic map. Every value is a compile-time constant expression, so the compiler
 * inlines it into any class that reads it, and that class must be recompiled after a value
 * changes.
 */
package com.welvera.easy.services.rest.events;

public final class EventDispatcherConstants {

    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private EventDispatcherConstants() {
    }

    /**
     * Each shared piece begins with a slash, so a join never needs an extra separator:
     * REST_PRODUCT_TOPIC + ADDED ends in "/product/ADDED".
     */
    private static final String CHANNELS = "/channels";
    private static final String PRODUCT = "/product";
    private static final String REMOVED = "/REMOVED";
    private static final String UPDATED = "/UPDATED";
    private static final String STARTED = "/STARTED";
    private static final String STOPPED = "/STOPPED";
    private static final String CANCELED = "/CANCELED";
    private static final String FAILED = "/FAILED";
    private static final String SKIPPED = "/SKIPPED";
    private static final String ADDED = "/ADDED";
    private static final String FINISHED = "/FINISHED";
    private static final String COUNT = "/COUNT";
    /**
     * The hard-reset suffixes are single segments with no inner slash, so REST_PRODUCT_TOPIC +
     * HARD_RESET_ENDED ends in "/product/HARDRESETENDED".
     */
    private static final String HARD_RESET_ENDED = "/HARDRESETENDED";
    private static final String HARD_RESET_FAILED = "/HARDRESETFAILED";

    /**
     * Every public value in this class is built on this root, so changing it moves all the REST
     * topics at once.
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    private static final String REST_CATALOG_TOPIC
            = REST_TXA_100_TOPIC + "/catalog";
    /**
     * Example: "com/welvera/txa100" + "/catalog" + "/UPDATED" gives
     * "com/welvera/txa100/catalog/UPDATED".
     */
    public static final String REST_TOPIC_CATALOG_UPDATED = REST_CATALOG_TOPIC + UPDATED;

    /**
     * The product area is the root plus "/product". The discovered and unknown-reset topics below
     * use literal suffixes instead of the shared ones.
     */
    private static final String REST_PRODUCT_TOPIC
            = REST_TXA_100_TOPIC + PRODUCT;
    public static final String REST_TOPIC_PRODUCT_ADDED
            = REST_PRODUCT_TOPIC + ADDED;
    public static final String REST_TOPIC_PRODUCT_UPDATED
            = REST_PRODUCT_TOPIC + UPDATED;
    public static final String REST_TOPIC_PRODUCT_REMOVED
            = REST_PRODUCT_TOPIC + REMOVED;
    public static final String REST_TOPIC_PRODUCT_DISCOVERED
            = REST_PRODUCT_TOPIC + "/NEWDISCOVEREDPRODUCT";
    public static final String REST_TOPIC_HARD_RESET_ENDED
            = REST_PRODUCT_TOPIC + HARD_RESET_ENDED;
    public static final String REST_TOPIC_HARD_RESET_FAILED
            = REST_PRODUCT_TOPIC + HARD_RESET_FAILED;
    /**
     * The unknown RF and TP reset outcomes are literal suffixes, so renaming one of these fields
     * does not change its topic string.
     */
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_RF_ENDED
            = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFENDED";
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_MORE_THAN_ONE_PRODUCT_DETECTED
            = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFMORETHANONEPRODUCTDETECTEDFAILED";
    public static final String  REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_NO_PRODUCT_DETECTED
            = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFNOPRODUCTDETECTEDFAILED";
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_TP_ENDED
            = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNTPENDED";

    /**
     * The channel area uses the singular "/channel", so REST_TOPIC_CHANNEL_ADDED is the root plus
     * "/channel/ADDED". The discovery channel topics further down use the plural CHANNELS segment
     * under "/productdiscovery" instead.
     */
    private static final String REST_CHANNEL_TOPIC
            = REST_TXA_100_TOPIC + "/channel";
    public static final String REST_TOPIC_CHANNEL_ADDED
            = REST_CHANNEL_TOPIC + ADDED;
    public static final String REST_TOPIC_CHANNEL_REMOVED
            = REST_CHANNEL_TOPIC + REMOVED;
    public static final String REST_TOPIC_CHANNEL_UPDATED
            = REST_CHANNEL_TOPIC + UPDATED;

    /**
     * Channel parameters get only an UPDATED topic in this class.
     */
    private static final String REST_CHANNEL_PARAMETER_TOPIC
            = REST_TXA_100_TOPIC + "/channelparameter";
    public static final String REST_CHANNEL_PARAMETER_UPDATED
            = REST_CHANNEL_PARAMETER_TOPIC + UPDATED;
    
    private static final String REST_LINK_TOPIC      
            = REST_TXA_100_TOPIC + "/link";
    public static final String REST_TOPIC_LINK_ADDED  
            = REST_LINK_TOPIC + ADDED;    
    public static final String REST_TOPIC_LINK_REMOVED  
            = REST_LINK_TOPIC + REMOVED;
    public static final String REST_TOPIC_LINK_UPDATED  
            = REST_LINK_TOPIC + UPDATED;
    /**
     * The overflow-prediction suffix keeps its underscore, which gives "/link/OVERFLOW_PREDICTION"
     * under the root.
     */
    public static final String REST_TOPIC_LINK_OVERFLOW_PREDICTION
            = REST_LINK_TOPIC + "/OVERFLOW_PREDICTION";
        public static final String REST_TOPIC_LINK_FAILED
            =  REST_LINK_TOPIC + FAILED;

    /**
     * In the discovery area, the TP and RF finish topics add a segment before FINISHED:
     * REST_DISCOVERY_TOPIC + "/TP" + FINISHED gives "/productdiscovery/TP/FINISHED" under the
     * root.
     */
    private static final String REST_DISCOVERY_TOPIC
            = REST_TXA_100_TOPIC + "/productdiscovery";
    public static final String REST_TOPIC_DISCOVERY_STARTED
            = REST_DISCOVERY_TOPIC + STARTED;
    public static final String REST_TOPIC_DISCOVERY_STOPPED
            = REST_DISCOVERY_TOPIC + STOPPED;
    public static final String REST_TOPIC_DISCOVERY_CANCELED
    = REST_DISCOVERY_TOPIC + CANCELED;
    public static final String REST_TOPIC_DISCOVERY_FAILED
    = REST_DISCOVERY_TOPIC + FAILED;
    public static final String REST_TOPIC_DISCOVERY_PRODUCT_TP_FINISHED
            = REST_DISCOVERY_TOPIC + "/TP"  + FINISHED;
    public static final String REST_TOPIC_DISCOVERY_PRODUCT_RF_FINISHED
            = REST_DISCOVERY_TOPIC +  "/RF"+  FINISHED;
    public static final String REST_TOPIC_DISCOVERY_PRODUCT_ADDRESSED
            = REST_DISCOVERY_TOPIC + "/ADDRESSED";
    /**
     * The channel-scan topics of discovery nest one level deeper: "/productdiscovery" +
     * "/channels" + "/ADDED" gives "/productdiscovery/channels/ADDED".
     */
    public static final String REST_TOPIC_DISCOVERY_CHANNELS_ADDED
            = REST_DISCOVERY_TOPIC + CHANNELS + ADDED;
    public static final String REST_TOPIC_DISCOVERY_CHANNELS_STARTED
            = REST_DISCOVERY_TOPIC + CHANNELS + STARTED;
    public static final String REST_TOPIC_DISCOVERY_CHANNELS_FINISHED
            = REST_DISCOVERY_TOPIC + CHANNELS +  FINISHED;

    /**
     * Cyclic discovery has its own "/productcyclicdiscovery" segment, which sits beside
     * "/productdiscovery" and not inside it. The topics of the two areas therefore share no path
     * segment below the root.
     */
    private static final String REST_CYCLIC_DISCOVERY_TOPIC
            = REST_TXA_100_TOPIC + "/productcyclicdiscovery";
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_STARTED
            = REST_CYCLIC_DISCOVERY_TOPIC + STARTED;
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_STOPPED
            = REST_CYCLIC_DISCOVERY_TOPIC + STOPPED;
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_CANCELED
            = REST_CYCLIC_DISCOVERY_TOPIC + CANCELED;
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_FAILED
            = REST_CYCLIC_DISCOVERY_TOPIC + FAILED;
    /**
     * This topic is a literal one-segment suffix and uses no shared constant.
     */
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_AUTOMATIC_PERIOD_ENDED_TOPIC
            = REST_CYCLIC_DISCOVERY_TOPIC + "/AUTOMATICPERIODENDED";
    public static final String REST_TOPIC_CYCLIC_DISCOVERY_UPDATED
            = REST_CYCLIC_DISCOVERY_TOPIC + UPDATED;

    /**
     * PRODUCT, "/scanning" and "/TP" hang below the relearning area, so all of those topics start
     * with REST_RELEARNING_TOPIC.
     */
    private static final String REST_RELEARNING_TOPIC
            = REST_TXA_100_TOPIC + "/relearning";
    public static final String REST_TOPIC_RELEARNING_STARTED
            = REST_RELEARNING_TOPIC + STARTED;
    public static final String REST_TOPIC_RELEARNING_STOPPED
            = REST_RELEARNING_TOPIC + STOPPED;
    public static final String REST_TOPIC_RELEARNING_CANCELED
            = REST_RELEARNING_TOPIC + CANCELED;
    public static final String REST_TOPIC_RELEARNING_FAILED
            = REST_RELEARNING_TOPIC + FAILED;
    public static final String REST_TOPIC_RELEARNING_WARNING
            = REST_RELEARNING_TOPIC + "/WARNING";

    private static final String REST_RELEARNING_PRODUCT_TOPIC
            = REST_RELEARNING_TOPIC + PRODUCT;
    public static final String REST_TOPIC_RELEARNING_PRODUCT_FINISHED
            = REST_RELEARNING_PRODUCT_TOPIC + FINISHED;

    private static final String REST_RELEARNING_SCANNING_TOPIC
            = REST_RELEARNING_TOPIC + "/scanning";
    /**
     * COUNT is used only here, which gives "/relearning/scanning/COUNT" under the root.
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_COUNT
            = REST_RELEARNING_SCANNING_TOPIC + COUNT;
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_FINISHED
            = REST_RELEARNING_SCANNING_TOPIC + FINISHED;
	/**
	 * CANCELED and SKIPPED under scanning give "/relearning/scanning/CANCELED" and
	 * "/relearning/scanning/SKIPPED".
	 */
	public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_CANCELED
	        = REST_RELEARNING_SCANNING_TOPIC + CANCELED;
	public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_SKIPPED
        = REST_RELEARNING_SCANNING_TOPIC + SKIPPED;

    /**
     * TP relearning topics are children of "/relearning". REST_TOPIC_RELEARNING_TP_STARTED, for
     * example, is the root plus "/relearning/TP/STARTED".
     */
    private static final String REST_RELEARNING_TP_TOPIC
            = REST_RELEARNING_TOPIC + "/TP";
    public static final String REST_TOPIC_RELEARNING_TP_FINISHED
            = REST_RELEARNING_TP_TOPIC + FINISHED;
    public static final String REST_TOPIC_RELEARNING_TP_STARTED
            = REST_RELEARNING_TP_TOPIC + STARTED;
    public static final String REST_TOPIC_RELEARNING_TP_CANCELED
            = REST_RELEARNING_TP_TOPIC + CANCELED;
    
    /**
     * A sibling of the relearning topic under the root, not a child of it. RF topics are
     * "com/welvera/txa100/relearningRf/..." and a subscription to the relearning subtree does not
     * cover them.
     */
    private static final String REST_RELEARNING_RF_TOPIC
            = REST_TXA_100_TOPIC + "/relearningRf";
    
    /**
     * The product-level RF finish joins REST_RELEARNING_RF_TOPIC + PRODUCT + FINISHED into
     * "/relearningRf/product/FINISHED" under the root.
     */
    private static final String REST_RELEARNING_RF_PRODUCT_TOPIC
            = REST_RELEARNING_RF_TOPIC  + PRODUCT;
    public static final String REST_TOPIC_RELEARNING_RF_PRODUCT_FINISHED
            = REST_RELEARNING_RF_PRODUCT_TOPIC  + FINISHED;    
    
    /**
     * This scanning segment sits under "/relearningRf", so
     * REST_TOPIC_RELEARNING_PRODUCT_RF_SCAN_FINISHED is "/relearningRf/scanning/FINISHED" and not
     * a child of "/relearning/scanning".
     */
    private static final String REST_RELEARNING_RF_SCANNING_TOPIC
            = REST_RELEARNING_RF_TOPIC + "/scanning";
    public static final String REST_TOPIC_RELEARNING_PRODUCT_RF_SCAN_FINISHED
            = REST_RELEARNING_RF_SCANNING_TOPIC + FINISHED;
    
    /**
     * Produces "com/welvera/txa100/relearningRf/FINISHED", distinct from the product-level RF topic
     * above.
     */
    public static final String REST_TOPIC_RELEARNING_RF_FINISHED
            = REST_RELEARNING_RF_TOPIC + FINISHED;

    /**
     * The bus check results are single camel-case segments directly under the root, not built from
     * the upper-case state suffixes.
     */
    public static final String REST_PRODUCT_FOUND_ON_BUS
            = REST_TXA_100_TOPIC + "/knxInstallationOk";
    public static final String REST_PRODUCT_NOT_FOUND_ON_BUS
            = REST_TXA_100_TOPIC + "/knxInstallationNotOk";

    /**
     * The coupler topics are also flat single segments under the root. COUPLER_STATUS and the
     * EVENT_ fields follow the same pattern without the REST_ prefix in their names.
     */
    public static final String REST_COUPLER_AVAILABLE_CHANGED = REST_TXA_100_TOPIC + "/couplerAvailableChanged";

    public static final String REST_COUPLER_RESET_FACTORY_STARTED = REST_TXA_100_TOPIC + "/couplerResetFactoryStarted";

    public static final String REST_COUPLER_RESET_FACTORY_DONE = REST_TXA_100_TOPIC + "/couplerResetFactoryDone";

    public static final String REST_COUPLER_RESET_FACTORY_FAIL = REST_TXA_100_TOPIC + "/couplerResetFactoryFail";

    public static final String COUPLER_STATUS = REST_TXA_100_TOPIC + "/couplerStatus";

    public static final String EVENT_COUPLER_IGNORED = REST_TXA_100_TOPIC + "/couplerIgnored";

    public static final String EVENT_COUPLER_NOT_RESOLVED = REST_TXA_100_TOPIC + "/couplerNotResolved";

}
