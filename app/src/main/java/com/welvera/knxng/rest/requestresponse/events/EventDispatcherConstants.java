/*
 * Builds the REST event topic strings by joining a fixed root, an area path and an action suffix.
 * Only the finished topics and two bases are public. The private suffixes and intermediate paths
 * are reused so that related topics share one prefix. The downloaditems base is public because the
 * dispatcher tests incoming topics against it as a prefix.
 */
package com.welvera.knxng.rest.requestresponse.events;

/**
 * Topic names for REST events, each built as a base path plus a suffix. For example,
 * REST_TOPIC_DOWNLOAD_STARTED is "com/welvera/txa100/downloader/download/STARTED".
 */
public final class EventDispatcherConstants {

    /**
     * Each suffix carries its own leading slash, so joining it to a path gives one separator with
     * no extra handling.
     */
    private static final String REMOVED = "/REMOVED";

    private static final String UPDATED = "/UPDATED";

    private static final String ADDED = "/ADDED";

    private static final String STARTED = "/STARTED";

    private static final String FINISHED = "/FINISHED";

    private static final String CANCELED = "/CANCELED";

    private static final String ERROR_PRODUCT_FULL = "/ERROR_PRODUCT_FULL";

    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    private static final String REST_DOWNLOADER_TOPIC = REST_TXA_100_TOPIC + "/downloader";

    public final static String REST_TOPIC_DOWNLOADER_UPDATED = REST_DOWNLOADER_TOPIC + UPDATED;

    private static final String REST_DOWNLOADER_DOWNLOAD_TOPIC = REST_DOWNLOADER_TOPIC + "/download";

    public final static String REST_TOPIC_DOWNLOAD_STARTED = REST_DOWNLOADER_DOWNLOAD_TOPIC + STARTED;

    public final static String REST_TOPIC_DOWNLOAD_FINISHED = REST_DOWNLOADER_DOWNLOAD_TOPIC + FINISHED;

    public final static String REST_TOPIC_DOWNLOAD_CANCELED = REST_DOWNLOADER_DOWNLOAD_TOPIC + CANCELED;

    public final static String REST_TOPIC_DOWNLOAD_ERROR_PRODUCT_FULL = REST_DOWNLOADER_DOWNLOAD_TOPIC + ERROR_PRODUCT_FULL;

    /**
     * Hangs directly off the root, not under /downloader. Its three topics are therefore separate
     * from the downloader topics and can be matched by this prefix alone.
     */
    public static final String REST_DOWNLOADITEMS_TOPIC = REST_TXA_100_TOPIC + "/downloaditems";

    public static final String REST_TOPIC_DOWNLOADITEMS_ADDED = REST_DOWNLOADITEMS_TOPIC + ADDED;

    public static final String REST_TOPIC_DOWNLOADITEMS_UPDATED = REST_DOWNLOADITEMS_TOPIC + UPDATED;

    public static final String REST_TOPIC_DOWNLOADITEMS_REMOVED = REST_DOWNLOADITEMS_TOPIC + REMOVED;

    /**
     * The private constructor stops instances; the class only holds constants.
     */
    private EventDispatcherConstants() {
    }

}
