/*
 * Runs product discovery over the KNX link as an OSGi component. start connects the media service
 * and leaves the state IDLE. run then executes on another thread and returns at once if the state
 * is already RUNNING. For each configured profile, run sends the profile's discovery frames as a
 * request, listens for link-layer frames for a set time and at the end posts the final state.
 * Frames given to onCemiFrameReceived go to the persister together with the current profile and
 * the cached last discovery date, and the persister and a consumer thread share a bounded queue of
 * discovered products. A request error event for a request sent by the current run ends it as
 * FAILED, and the last discovery date is reloaded from the child node names of the SNDiscovery
 * configurable.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.google.common.base.Preconditions;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.ProfileDiscoveryConfiguration;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.welvera.easy.services.productdiscovery.profile.impl.TpSecDiscovery;
import com.welvera.easy.services.productdiscovery.requestresponse.impl.SerialNumberRequestFactory;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.common.PropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.welvera.easy.services.productdiscovery.impl.pid")
@Service(DiscoveryManager.class)
public class DiscoveryManagerImpl extends AbstractAsyncEventHandler implements DiscoveryManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Profile that run is processing right now; onCemiFrameReceived requires it, so a frame that
     * arrives before any run has started fails the null check there.
     */
    private ProfileDiscovery               currentProfileDiscovery;
    /**
     * Built in activate around this manager; run registers it as an event handler for the
     * link-layer topics only while each profile waits.
     */
    private AbstractAsyncEventHandler      apciEventHandler;

    /**
     * OSGI reference event admin.
     */
    @Reference
    private EventAdmin                     eventAdminService;
    /**
     * Used to register both event handlers and to read the source address property.
     */
    private BundleContext                  bundleContext;
    /**
     * OSGI reference event of bus media service.
     */
    @Reference
    private KnxMediaService                knxMediaService;

    @Reference
    private ConfigTreeAdmin                cta;

    @Reference
    private RequestManager                 requestManager;

    /**
     * Registration of this object for request error events, kept so stopListeningEvents can remove
     * it.
     */
    private ServiceRegistration            eventRegistration;

    /**
     * Parses config node names as ISO date-times.
     */
    private final DateTimeFormatter        dateFormatter                       = ISODateTimeFormat.dateTime();

    /**
     * Cancel flag that start sets and stop or a matching error event clears; run checks it only at
     * the start of each profile.
     */
    private boolean                        continueThread                      = false;
    /**
     * Plain field read and written by the caller's thread, the run thread and event threads.
     */
    private DiscoveryState                 state                               = DiscoveryState.IDLE;

    private DateTime                       lastDiscoveryDate;
    /**
     * Registration properties for the link-layer handler: the topics set in activate plus an event
     * filter that run overwrites for each profile.
     */
    private Dictionary<String, Object>     propertiesForEvents;

    private Collection<ProfileDiscovery>   profilesToLaunch                    = new ArrayList<ProfileDiscovery>();

    /**
     * Given the queue in activate; it handles received frames and stored products for this
     * manager.
     */
    private DiscoveredProductEventPersister serialNumberEventPersister;

    private Thread                          thread;
    private DiscoveredProductConsumer        consumer;
    /**
     * Bounded to 50 entries and shared between the persister and the consumer thread;
     * finishDiscovery waits for it to empty.
     */
    private final BlockingQueue<DiscoveredProduct> blockingQueue                       = new ArrayBlockingQueue<DiscoveredProduct>(
                                                                                               50);

    /**
     * Holds the wait durations per profile configuration PID; it is replaced by reference in
     * activate and updateConfiguration.
     */
    private Map<String, Object>             durationsMap                        = new HashMap<String, Object>();
    /**
     * Ids of the TP discovery requests sent by the current run, matched by doHandleEvent and
     * cleared when the run ends.
     */
    private List<Long>                      requestIds                          = new ArrayList<Long>();

    /**
     * @return the durationsMap
     */
    public Map<String, Object> getDurationsMap() {
        return this.durationsMap;
    }
    /**
     * @return the apciEventHandler
     */
    public AbstractAsyncEventHandler getApciEventHandler() {
        return this.apciEventHandler;
    }

    /**
     * @return the currentProfileDiscovery
     */
    public ProfileDiscovery getCurrentProfileDiscovery() {
        return this.currentProfileDiscovery;
    }

    /**
     * @param currentProfileDiscovery
     *            the currentProfileDiscovery to set
     */
    public void setCurrentProfileDiscovery(ProfileDiscovery currentProfileDiscovery) {
        this.currentProfileDiscovery = currentProfileDiscovery;
    }

    /**
     * Builds the persister from cta and eventAdminService, so those references must already be
     * bound, and readLastDiscoveryDate also needs cta. Each activation appends one TpSecDiscovery
     * to profilesToLaunch, and deactivate clears that collection.
     */
    @SuppressWarnings("unused")
    @Activate
    protected void activate(BundleContext bc, Map<String, Object> config) {
        bundleContext = bc;
        apciEventHandler = new ApciEventHandler(this);
        serialNumberEventPersister = new DiscoveredProductEventPersister(
                cta, eventAdminService, blockingQueue);

        String[] topicsForApciEventHandler = {
                "com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
                "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
                "com/zalnoren/mbs/services/knx/layerData/FrameEvent"
        };

        // Only the topics are set here; run adds the per-profile event filter before each
        // registration.
        this.propertiesForEvents = new Hashtable<String, Object>(1);

        this.propertiesForEvents.put("event.topics", topicsForApciEventHandler);

        String[] topicsForDiscoveryManager = {
                "com/welvera/knxng/services/requestEvent/Request/ERROR"
        };

        Dictionary<String, Object> properties = new Hashtable<String, Object>(1);

        properties.put("event.topics", topicsForDiscoveryManager);

        // This object handles request error events through doHandleEvent from here until
        // stopListeningEvents.
        eventRegistration = bundleContext.registerService(EventHandler.class.getName(), this,
                properties);

        // The runtime's configuration map is stored by reference as the source of the FEC and SEC
        // durations.
        durationsMap = config;

        readLastDiscoveryDate();

        profilesToLaunch.add(new TpSecDiscovery());
    }

    @Deactivate
    protected void deactivate() {
        // Only the profile list is cleared; the error-event registration is removed through
        // stopListeningEvents.
        profilesToLaunch.clear();
    }

    @Override
    public DiscoveryState start(Map<String, Object> filter) {
        // A second start during a run changes nothing and reports RUNNING.
        if (getState() == DiscoveryState.RUNNING) {
            return DiscoveryState.RUNNING;
        }
        setState(DiscoveryState.RUNNING);

        try {
            // A connect exception is only logged; the outcome is judged by isConnected below, so a
            // link that was already connected still counts.
            knxMediaService.connect();
        }
        catch (KnxMediaServiceException e) {
            logger.error("Could not connect to the datalink", e);
        }

        if (!knxMediaService.isConnected()) {
            setState(DiscoveryState.FAILED);
            postEvent(DiscoveryState.FAILED, null);
            return DiscoveryState.FAILED;
        }
        continueThread = true;
        // IDLE, not RUNNING, is left here because the launcher submits run only on IDLE, and run
        // itself returns early while the state is RUNNING.
        setState(DiscoveryState.IDLE);

        // This start time becomes the cached discovery date that is passed with each frame to the
        // persister and that opens the getLastDiscoveredProducts filter.
        lastDiscoveryDate = DateTime.now();

        return DiscoveryState.IDLE;
    }

    /**
     * Posts an event on the event admin.
     * @param myEnum
     *            state of discovery
     * @param params
     *            the parameters to send with the event
     */
    private void postEvent(Enum<?> myEnum, Map<String, Object> params) {
        // The topic is the prefix constant followed by the enum's string form; every caller here
        // passes null params.
        eventAdminService.postEvent(new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + myEnum, params));
    }

    @Override
    public void stop() {
        // run checks this flag only at the start of a profile, so a profile already sleeping in
        // its wait finishes that wait first.
        continueThread = false;
        if (consumer != null) {
            consumer.setStopConsuming(true);
        }
        try {
            // Queues each profile's closing frames. If queueing fails, the run is finished as
            // FAILED instead of CANCELED.
            finalizeDiscovery();
        }
        catch (RequestResponseException e) {
            logger.error("Error whil adding request to finalize discovery", e);
            finishDiscovery(DiscoveryState.FAILED);
            return;
        }

        // CANCELED is set and posted at once, while the run thread may still be waiting and will
        // later post IDLE through finishDiscovery.
        setState(DiscoveryState.CANCELED);
        postEvent(DiscoveryState.CANCELED, null);

    }

    /**
     * Finalize discovery.
     * @throws RequestResponseException
     */
    private void finalizeDiscovery() throws RequestResponseException {
        for (ProfileDiscovery p : profilesToLaunch) {
            List<cEMI> frames = p.finalizeDiscovery();
            // Only profiles that return frames get a request. An exception ends the loop, so the
            // profiles after a failing one are skipped.
            if (!CollectionUtils.isNullOrEmpty(frames)) {
                // These closing requests are not recorded in requestIds, so an error event for
                // them does not fail a run.
                requestManager.addRequest(SerialNumberRequestFactory
                        .createSerialNumberRequest(p.getMediaType(),
                                frames));
            }
        }
    }

    @Override
    public DiscoveryState getState() {
        return state;
    }

    @Override
    public void setState(DiscoveryState state) {
        this.state = state;
    }

    /**
     * Read the last date stored in the config tree.
     */
    private void readLastDiscoveryDate() {
        // Obtain the configuration object for reading
        Configurable configurable = cta.getConfigurable(SerialNumberDiscoveryConfigurable.TYPE);
        // With no configurable, the cached date is left as it is.
        if (configurable != null) {
            ConfigNode n = configurable.getConfig();
            // Each child name is parsed as a date and setLastDiscoveryDate keeps the latest, so
            // for children named after an earlier and a later date, in either order, the later one
            // wins. The cache is not reset first, so a cached date later than every stored one
            // survives.
            if ((n != null) && (n.children() != null) && !n.children().isEmpty()) {
                Iterator iterator = n.children().iterator();
                while (iterator.hasNext()) {
                    ConfigNode d = (ConfigNode) iterator.next();
                    setLastDiscoveryDate(d.getName());
                }
            }
            else {
                // A configurable with no date nodes clears the cache.
                setLastDiscoveryDate(null);
            }
        }
    }

    /**
     * Set the last date.
     * @param dateAsString
     *            the last date as string
     */
    private void setLastDiscoveryDate(String dateAsString) {
        if (dateAsString != null) {
            // A name that is not an ISO date-time makes parseDateTime throw
            // IllegalArgumentException to the caller.
            DateTime newDate = dateFormatter.parseDateTime(dateAsString);
            // Only a strictly later date replaces the cached one; an equal date leaves it.
            if ((lastDiscoveryDate == null) || lastDiscoveryDate.isBefore(newDate.getMillis())) {
                lastDiscoveryDate = newDate;
            }
        }
        else {
            lastDiscoveryDate = null;
        }

    }

    @Override
    public DateTime getLastDiscoveryDate() {
        return lastDiscoveryDate;
    }

    @Override
    public void updateConfiguration(Map<String, Object> configuration) {
        // waitBeforeEndingDiscovery reads the map once per profile, so a new map takes effect from
        // the next profile's wait.
        durationsMap = configuration;
    }

    @Override
    public void onCemiFrameReceived(cEMI frame) {
        // Throws NullPointerException when no run has set a profile yet.
        Preconditions.checkNotNull(this.currentProfileDiscovery);
        try {
            this.serialNumberEventPersister.treatEvent(currentProfileDiscovery, frame,
                    getLastDiscoveryDate());
        }
        catch (InterruptedException e) {
            // The interruption is logged and the frame is dropped.
            logger.error("The frame could not be processed.");
        }
    }

    @Override
    public Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(Map<String, Object> filter) {
        return serialNumberEventPersister.getDiscoveredProductsInPersistence(filter);
    }

    @Override
    public void clearDiscoveredProducts(Map<String, Object> filter) {
        serialNumberEventPersister.clearDiscoveredproducts(filter);
        // Rereads the date so the cache follows what the config tree still holds. If no date nodes
        // remain it becomes null, but if the configurable is absent the old value stays.
        readLastDiscoveryDate();
    }

    @Override
    public void run() {
        if (DiscoveryState.RUNNING == state) {
            return;
        }
        setState(DiscoveryState.RUNNING);
        postEvent(DiscoveryState.RUNNING, null);
        startConsumer();
        // Profiles are handled one after another on this thread, each with its own handler
        // registration and wait.
        for (ProfileDiscovery profileDiscovery : profilesToLaunch) {
            setCurrentProfileDiscovery(profileDiscovery);
            this.logger.debug("Starting profile: {} {}", profileDiscovery.getMediaType(),
                    profileDiscovery.getproductProfile());
            // continue thread will be set to false if the discovery is canceled
            if (!continueThread) {
                // The flag is reset so a later run() is not stopped by this cancel. The run still
                // ends through finishDiscovery, which posts the IDLE that the steps wait for.
                this.requestIds.clear();
                this.continueThread = true;
                break;
            }
            InitializeDiscoveryResult initializeDiscoveryResult = profileDiscovery
                    .initializeDiscovery();

            List<cEMI> frames = initializeDiscoveryResult.getFrames();
            // The same dictionary is reused, so this profile's filter replaces the previous one
            // before the new registration.
            this.propertiesForEvents.put("event.filter", initializeDiscoveryResult
                    .getEventFilter());

            // Frames are taken only while this profile waits, because the registration is removed
            // right after the wait.
            ServiceRegistration eventsServiceRegistration = bundleContext.registerService(
                    EventHandler.class.getName(), this.apciEventHandler,
                    this.propertiesForEvents);
            // add the source address
            addSourceToFrames(frames);

            try {
                // which request are we treating
                if (MediaType.TP.equals(profileDiscovery.getMediaType())) {
                    sendTPSerialNumberDiscoveryRequest(profileDiscovery, frames);
                }
            }
            catch (RequestResponseException e) {
                logger.error("Error while adding request for discovery for media"
                        + profileDiscovery.getMediaType().toString(), e);
                // A failed send is marked and posted, but the profile still waits and the loop
                // goes on.
                setState(DiscoveryState.FAILED);
                postEvent(DiscoveryState.FAILED, null);
            }
            waitBeforeEndingDiscovery(profileDiscovery);
            eventsServiceRegistration.unregister();
        }

        // A loop that ends normally, including after a cancel or an error event, finishes with
        // IDLE. requestIds is cleared so a later error for these requests no longer ends a run.
        finishDiscovery(DiscoveryState.IDLE);
        requestIds.clear();
    }


    /**
     * Start the consumer for the discovered products.
     */
    private void startConsumer() {
        logger.debug("consumer  = {}, stopConsuming is {}", consumer,
                consumer == null ? null : consumer.isStopConsuming());
        // A consumer that is still running is reused. A new consumer with its own thread is made
        // only when there is none or the last one was told to stop, which finishDiscovery does at
        // the end of every run.
        if (consumer == null || consumer.isStopConsuming()) {
            consumer = new DiscoveredProductConsumer(serialNumberEventPersister, blockingQueue);
            consumer.setStopConsuming(false);
            logger.debug("Starting the consumer.");
            thread = new Thread(consumer, "Consumer thread");
            thread.start();
        }

    }

    /**
     * Send a request and register for events.
     * @param profileDiscovery
     *            the current profile
     * @param frames
     *            the frames to send
     * @throws RequestResponseException
     *             when the request cannot be added
     */
    private void sendTPSerialNumberDiscoveryRequest(ProfileDiscovery profileDiscovery,
            List<cEMI> frames) throws RequestResponseException {
        Request request = SerialNumberRequestFactory.createSerialNumberRequest(
                profileDiscovery.getMediaType(), frames);
        // The id is recorded before queueing so that doHandleEvent can match an error event for
        // this request.
        this.requestIds.add(request.getId());
        requestManager.addRequest(request);
    }

    /**
     * @param state
     *            the state to set and post once the discovery is finished
     */
    private void finishDiscovery(DiscoveryState state) {
        logger.debug("setting setStopConsuming to true");
        // The consumer is told to stop before the wait, and the final state is set and posted only
        // after the queue empties or the wait gives up.
        consumer.setStopConsuming(true);
        waitForAllEvents();
        setState(state);
        postEvent(state, null);
    }

    /**
     * Adding source address to frames.
     * @param frames
     *            the frames to add source address.
     */
    private void addSourceToFrames(List<cEMI> frames) {
        for (cEMI frame : frames) {
            // Read once per frame and parsed as hexadecimal, so a value of 1101 becomes 0x1101 =
            // 4353. A missing or non-hex value throws NumberFormatException, and a frame that is
            // not an L_Data_cEMI throws ClassCastException.
            String source = PropertyUtils.getProperty(bundleContext,
                    "discovery.product.source");
            ((L_Data_cEMI) frame).setSource(Integer.valueOf(source, 16));
        }
    }


    /**
     * Wait for all events to be handled
     */
    private void waitForAllEvents() {
        int waitLoops = 0;
        // Polls every 100 ms. waitLoops counts completed sleeps and the loop gives up after the
        // 51st, about 5.1 seconds. An interrupted sleep is logged without being counted, and
        // polling goes on.
        while (!blockingQueue.isEmpty()) {
            try {
                Thread.sleep(100);
                waitLoops++;
                if (waitLoops > 50) {
                    break;
                }
            }
            catch (InterruptedException e) {
                logger.error("Thread interrupted while waiting for all the received frames to be processes. Some ");
            }
        }
    }

    /**
     * Wait for FEC, SEC, or BCU to end.
     * @param profileDiscovery
     *            the profile being discovered.
     */
    private void waitBeforeEndingDiscovery(ProfileDiscovery profileDiscovery) {

        Integer timeToWait;
        // FEC and SEC read their duration in seconds from the map under their configuration PID;
        // every other profile waits 10 seconds. For example, a SEC entry of 30 sleeps 30000 ms. A
        // missing entry gives null, which the unboxing below turns into a NullPointerException,
        // and a value that is not an Integer throws ClassCastException.
        switch (profileDiscovery.getproductProfile()) {
        case FEC:
            timeToWait = (Integer) getDurationsMap().get(ProfileDiscoveryConfiguration
                    .
                    FEC_PROFILE_DISCOVERY_DURATION.getPid());
            break;

        case SEC:
            timeToWait = (Integer) getDurationsMap().get(ProfileDiscoveryConfiguration
                    .SEC_PROFILE_DISCOVERY_DURATION.getPid());
            break;

        default:
            timeToWait = 10;

        }

        try {
            Thread.sleep(timeToWait * 1000);
        }
        catch (InterruptedException e) {
            // An interruption only ends the wait early; the profile then completes as usual.
            logger.error("Thread interrupted while waiting for {}", profileDiscovery.toString());
        }

    }

    /**
     * @param profilesToLaunch
     *            the profilesToLaunch to set
     */
    public void setProfilesToLaunch(Collection<ProfileDiscovery> profilesToLaunch) {
        // Replaces the collection itself; activate adds to and deactivate clears whichever
        // collection is set at that moment.
        this.profilesToLaunch = profilesToLaunch;
    }

    /**
     * @return the profilesToLaunch
     */
    public Collection<ProfileDiscovery> getProfilesToLaunch() {
        return profilesToLaunch;
    }

    @Override
    public void reloadManager() {
        // Rereads the cached date from the config tree.
        readLastDiscoveryDate();
    }

    @Override
    public void cleanManager() {
        // The result of this read is discarded; the null filter on the next line clears all stored
        // products.
        serialNumberEventPersister.getDiscoveredProductsInPersistence(null);
        serialNumberEventPersister.clearDiscoveredproducts(null);
        setLastDiscoveryDate(null);
    }

    public void doHandleEvent(Event event) {
        // Only error events whose id was recorded by this run's TP requests count. Such an event
        // clears the cancel flag and finishes the run as FAILED on the event thread. The run
        // thread still finishes again with IDLE once its current wait ends.
        if ((event != null) && (event.getProperty("id") != null)
                && this.requestIds.contains(event.getProperty("id"))) {
            continueThread = false;
            finishDiscovery(DiscoveryState.FAILED);
        }
    }

    @Override
    public void stopListeningEvents() {
        // Removes only the error-event registration from activate; run adds and removes the
        // link-layer handler registrations itself.
        if (eventRegistration != null) {
            eventRegistration.unregister();
        }
    }

    @Override
    public void cleanPersistence() {
        this.serialNumberEventPersister.cleanPersistence();
    }

    @Override
    public Collection<DiscoveredProduct> getLastDiscoveredProducts() {
        Map<String, Object> filter = new HashMap<String, Object>();
        // The date entry is a two-element list: the cached discovery date first, then the current
        // time. The first element is null when no date is cached.
        List<DateTime> dates = new ArrayList<DateTime>();
        dates.add(getLastDiscoveryDate());
        dates.add(DateTime.now());
        filter.put("productDiscovery.date", dates);
        return getDiscoveredProductsInPersistence(filter);
    }

    protected void bindEventAdminService(EventAdmin admin) {
        this.eventAdminService = admin;
    }

    /**
     * Each unbind clears its field only if the field still holds the instance being unbound, so a
     * late unbind after a rebind keeps the new service.
     */
    protected void unbindEventAdminService(EventAdmin admin) {
        if (this.eventAdminService == admin) {
            this.eventAdminService = null;
        }
    }

    protected void bindKnxMediaService(KnxMediaService service) {
        this.knxMediaService = service;
    }

    protected void unbindKnxMediaService(KnxMediaService service) {
        if (this.knxMediaService == service) {
            this.knxMediaService = null;
        }
    }

    protected void bindCta(ConfigTreeAdmin admin) {
        this.cta = admin;
    }

    protected void unbindCta(ConfigTreeAdmin admin) {
        if (this.cta == admin) {
            this.cta = null;
        }
    }

    protected void bindRequestManager(RequestManager manager) {
        this.requestManager = manager;
    }

    protected void unbindRequestManager(RequestManager manager) {
        if (this.requestManager == manager) {
            this.requestManager = null;
        }
    }

}
