/*
 * Collects the source individual addresses of KNX frames delivered as OSGi events. When activated,
 * it creates an empty concurrent set and registers itself as an EventHandler whose topic and
 * filter select individual address response frames. Each matching event adds the sender's address
 * to the set. Deactivation clears the set and removes the registration.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component
@Service(IndividualAddressApciEventHandler.class)
public class IndividualAddressApciEventHandler extends AbstractAsyncEventHandler {
    private ServiceRegistration eventsServiceRegistration;
    private Collection<IndividualAddress> individualAddresses;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // A copy-on-write set lets readers iterate while events are being added, and it keeps only
        // one entry for addresses that are equal.
        individualAddresses = new CopyOnWriteArraySet<IndividualAddress>();
        // Registered by hand with the properties from getEventFilters, so only events that match
        // that topic and filter reach doHandleEvent.
        eventsServiceRegistration = bundleContext.registerService(EventHandler.class.getName(), this,
                getEventFilters());
    }

    @Deactivate
    protected void deactivate() {
        // Clears the set in place, so callers still holding it from getIndividualAddresses will
        // now see it empty.
        individualAddresses.clear();
        eventsServiceRegistration.unregister();
    }

    /**
     * Returns the live set, not a snapshot, so later responses keep showing up in it.
     */
    public Collection<IndividualAddress> getIndividualAddresses() {
        return individualAddresses;
    }

    @Override
    public void doHandleEvent(Event event) {
        // Events that are null, or that have no frame property, are skipped without error.
        if (event != null) {
            L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
            if (frame != null) {
                individualAddresses.add(new IndividualAddress(frame.getSource()));
            }
        }
    }

    private Dictionary<String, Object> getEventFilters() {
        final Dictionary<String, Object> propertiesForEvents = new Hashtable<String, Object>(1);
        final String[] topicsForApciEventHandler = { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
        // The event.topics and event.filter keys are the standard OSGi EventAdmin handler
        // properties.
        propertiesForEvents.put("event.topics", topicsForApciEventHandler);

        // frames sent to address 0 with apci 320 (individual address response)
        final String eventFilter = "(&(target=0)(apci=320))";

        propertiesForEvents.put("event.filter", eventFilter);
        return propertiesForEvents;
    }
}
