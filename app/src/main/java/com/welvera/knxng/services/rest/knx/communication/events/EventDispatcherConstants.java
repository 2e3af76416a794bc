/*
 * Holds the outward event topic strings that the dispatcher maps internal coupler events onto; the
 * conflict topic is built from a private prefix and suffix.
 */
package com.welvera.knxng.services.rest.knx.communication.events;

public final class EventDispatcherConstants {

    private final static String REST_TXA100_COUPLER_TOPIC = "com/welvera/txa100/coupler";

    private final static String CONFLICT = "/CONFLICT";

    /**
     * Resolves to "com/welvera/txa100/coupler/CONFLICT".
     */
    public final static String REST_TOPIC_COUPLER_CONFLICT = REST_TXA100_COUPLER_TOPIC + CONFLICT;

    /**
     * This topic is written out in full rather than built from the private prefix.
     */
    public final static String REST_COUPLER_FOUND_TOPIC = "com/welvera/server/services/coupler/FOUND";

    private EventDispatcherConstants() {
    }

}
