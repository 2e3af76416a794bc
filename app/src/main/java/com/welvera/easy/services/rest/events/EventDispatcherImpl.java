/*
 * Holds the map from internal event topics to the REST topics of EventDispatcherConstants, and
 * posts events through the OSGi EventAdmin service. getTopics builds that map as a new HashMap on
 * each call. sendEvent wraps a topic and its properties in an Event and hands it to EventAdmin for
 * asynchronous delivery. The SCR runtime injects the EventAdmin through bindEventAdmin and clears
 * it through unbindEventAdmin, and sendEvent needs it to be bound. Several internal topics can
 * feed one REST topic, as product REMOVED and RESET both do.
 */
package com.welvera.easy.services.rest.events;

import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.services.catalog.CatalogEnum;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches internal events to their REST topics.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    /**
     * Set through the bind and unbind methods below. It is null before binding and after a
     * matching unbind.
     */
    @Reference
    EventAdmin eventAdmin;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public void sendEvent(final String topic,
                          final Map<String, Object> dataMap) {
        logger.debug("send event " + topic);
        // dataMap becomes the event's properties. The OSGi Event constructor throws
        // IllegalArgumentException for a topic that is not valid topic syntax.
        Event event = new Event(topic, dataMap);
        // postEvent starts asynchronous, ordered delivery and returns before any handler runs, so
        // this method never waits for handlers.
        eventAdmin.postEvent(event);
    }

    /**
     * Maps internal event topics to the REST topics they are published under.
     */
    public Map<String, String> getTopics() {
        // A new map is built on every call, so a caller that changes it cannot affect later calls.
        // If two puts shared a key, the later value would win.
        Map<String, String> topics = new HashMap<String, String>();
        // Catalog loaded maps to the catalog UPDATED topic, so the internal state name and the
        // REST suffix differ.
        topics.put(CatalogEnum.TOPIC_CATALOG_LOADED.getValue(),
                EventDispatcherConstants.REST_TOPIC_CATALOG_UPDATED);
        // This key joins the discovery prefix value and the NEWDISCOVEREDPRODUCT constant by plain
        // concatenation, with no separator added here.
        topics.put(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT,
                EventDispatcherConstants.REST_TOPIC_PRODUCT_DISCOVERED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/ADDED",
                EventDispatcherConstants.REST_TOPIC_PRODUCT_ADDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/REMOVED",
                EventDispatcherConstants.REST_TOPIC_PRODUCT_REMOVED);
        // RESET goes to the same REST topic as REMOVED, so REST clients see a reset product as a
        // removal and cannot tell the two apart by topic.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RESET",
                EventDispatcherConstants.REST_TOPIC_PRODUCT_REMOVED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/UPDATED",
                EventDispatcherConstants.REST_TOPIC_PRODUCT_UPDATED);
        // MASTERRESET FINISHED and FAILED map to the product hard-reset ENDED and FAILED topics.
        // The unknown RF and TP variants below each have a REST topic of their own.
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_ENDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_FAILED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_ENDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_MORE_THAN_ONE_PRODUCT_DETECTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_NO_PRODUCT_DETECTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED",
                EventDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_TP_ENDED);
        // Channel events from the singular "channel" service path feed the channel area of the
        // REST topics.
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/ADDED",
                EventDispatcherConstants.REST_TOPIC_CHANNEL_ADDED);
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/REMOVED",
                EventDispatcherConstants.REST_TOPIC_CHANNEL_REMOVED);
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
                EventDispatcherConstants.REST_TOPIC_CHANNEL_UPDATED);
        topics.put("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED",
                EventDispatcherConstants.REST_CHANNEL_PARAMETER_UPDATED);
        // The link keys come from LinkConstants values rather than literals, so their exact
        // strings are defined there.
        topics.put(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue(),
                EventDispatcherConstants.REST_TOPIC_LINK_ADDED);
        topics.put(LinkConstants.GROUP_LINK_REMOVED_TOPIC.getValue(),
                EventDispatcherConstants.REST_TOPIC_LINK_REMOVED);
        topics.put(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue(),
                EventDispatcherConstants.REST_TOPIC_LINK_UPDATED);
        topics.put(LinkConstants.GROUP_LINK_OVERFLOW_PREDICTION.getValue(),
                EventDispatcherConstants.REST_TOPIC_LINK_OVERFLOW_PREDICTION);
        topics.put(LinkConstants.GROUP_LINK_FAILED_TOPIC.getValue(),
                EventDispatcherConstants.REST_TOPIC_LINK_FAILED);


        // For discovery, cyclic discovery and relearning, an internal FINISHED maps to the REST
        // STOPPED topic. STARTED, CANCELED and FAILED keep their names.
        topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_STARTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_STOPPED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_FAILED);
        // The second path segment of this key differs from that of the other literal product keys
        // here. It maps to the discovery channels STARTED topic.
        topics.put("com/hager/knxng/services/product/DD2Event/STARTED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_STARTED);
        // This internal STARTED topic maps to the REST discovery channels FINISHED topic.
        topics.put("com/welvera/knxng/services/product/VersionNumber/STARTED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_FINISHED);
        // The plural "channels" path is a separate key from the singular ChannelEvent ADDED above.
        // It goes to the discovery channels ADDED topic, not to the channel area.
        topics.put("com/welvera/knxng/services/channels/ChannelEvent/ADDED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_ADDED);
        // Addressing FINISHED becomes the TP finish topic and RF discovery FINISHED becomes the RF
        // one, both under the REST discovery area.
        topics.put("com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_TP_FINISHED);
        topics.put("com/welvera/knxng/services/product/RFDiscovery/FINISHED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_RF_FINISHED);
        topics.put("com/welvera/knxng/services/product/AddressEvent/ADDRESSED",
                EventDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_ADDRESSED);

        // The cyclic discovery keys mirror the discovery ones under CYCLICDISCOVERY, and add
        // AUTOMATIC_PERIOD_ENDED and UPDATED.
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_STARTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_STOPPED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_FAILED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_AUTOMATIC_PERIOD_ENDED_TOPIC);
        topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED",
                EventDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_UPDATED);

        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_STARTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_STOPPED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_FAILED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/WARNING",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_WARNING);
        // Nested relearning keys keep their sub-path: RELEARNING/PRODUCT/FINISHED maps to
        // "/relearning/product/FINISHED" under the REST root.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/PRODUCT/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/COUNT",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_COUNT);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_FINISHED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/CANCELED",
		        EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_CANCELED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/SKIPPED",
			    EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_SKIPPED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_TP_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/CANCELED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_TP_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/STARTED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_TP_STARTED);
        // RELEARNING/RF/FINISHED maps to the relearningRf FINISHED topic. The relearningRfEvent
        // keys below go to the relearningRf scanning and product topics instead.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/RF/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_RF_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/SCANNING/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_RF_SCAN_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/FINISHED",
                EventDispatcherConstants.REST_TOPIC_RELEARNING_RF_PRODUCT_FINISHED);

        // The remaining keys are bare names with no slash, and each maps to a flat topic directly
        // under the REST root.
        topics.put("productsFoundOnBus", EventDispatcherConstants.REST_PRODUCT_FOUND_ON_BUS);
        topics.put("productsNotFoundOnBus", EventDispatcherConstants.REST_PRODUCT_NOT_FOUND_ON_BUS);

        topics.put("couplerAvailableChanged", EventDispatcherConstants.REST_COUPLER_AVAILABLE_CHANGED);
        topics.put("resetFactoryCouplerStart", EventDispatcherConstants.REST_COUPLER_RESET_FACTORY_STARTED);
        topics.put("resetFactoryCouplerDone", EventDispatcherConstants.REST_COUPLER_RESET_FACTORY_DONE);
        topics.put("resetFactoryCouplerFail", EventDispatcherConstants.REST_COUPLER_RESET_FACTORY_FAIL);
        topics.put("couplerStatus", EventDispatcherConstants.COUPLER_STATUS);
        topics.put("couplerIgnored", EventDispatcherConstants.EVENT_COUPLER_IGNORED);
        topics.put("couplerNotResolved", EventDispatcherConstants.EVENT_COUPLER_NOT_RESOLVED);

        return topics;
    }

    /**
     * SCR bind method for the eventAdmin reference. It replaces any instance held before.
     */
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        // Clears the field only when the instance being unbound is the one held. Unbinding an
        // older instance after a newer one was bound therefore keeps the newer one.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
