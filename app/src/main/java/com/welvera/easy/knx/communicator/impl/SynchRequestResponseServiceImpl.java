/*
 * Sends KNX data frames on a bound DataLink and blocks the caller until a matching response frame
 * arrives or a timeout passes. activate builds a RequestResponseService over the DataLink, which
 * is used only as the matcher, and registers this object as an event handler for frame events.
 * Each dataRequest puts a RequestResponse holder in the shared requests list, sends the frame and
 * waits on the holder's monitor. The event path offers each incoming frame to every pending
 * holder; when the holder's matcher accepts it, the frame is stored and the waiter is notified.
 * The holder is removed again whatever the outcome.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.RequestResponseMatcher;
import com.zalnoren.mbs.services.knx.layerApp.RequestResponseService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Synchronous Request Response service, using a KNXNG
 * {@link RequestResponseService} as request/response matcher.
 */
@Component
// //--Felix Properties
@Properties({ @Property(label = "KNX timeout", description = "KNX Timeout for Request Response.", name = "knxtimeout", intValue = 5000) })
// //-- OSGi Service parameters
@Service({ SyncRequestResponseService.class })
public class SynchRequestResponseServiceImpl extends AbstractAsyncEventHandler implements SyncRequestResponseService {

    // //-- LOGGER
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    // //-- KNX TIMEOUT -> 5 sec by default
    private int timeoutKnx = 5000;

    // //-- Datalink Service
    @Reference
    private DataLink dataLink;

    // //-- Service Registration
    private ServiceRegistration serviceRegistration;

    // //-- request list
    private List<RequestResponse> requests = Collections.synchronizedList(new LinkedList<RequestResponse>());

    // //-- Request response service from KNXNG
    private RequestResponseService requestResponseService;

    // //-- BAM
    @Reference
    private BusActivityMonitor busActivityMonitor;

    // Must run before any dataRequest, since the matcher and the timeout come from here. While the
    // matcher still exists, a second activation keeps it, so a new knxtimeout updates timeoutKnx
    // but not the matcher's own wait timeout.
    @Activate
    protected void activate(BundleContext bc, Map<String, Object> map) {

        // //-- Read properties
        readComponentProperties(map);

        // //-- Get the request response service
        if (requestResponseService == null) {
            requestResponseService = new RequestResponseService(dataLink);
            requestResponseService.setWaitForResponseTimeout(timeoutKnx);
        }

        // //-- Register the service
        if (serviceRegistration == null) {
            Dictionary<String, Object> props = new Hashtable<String, Object>(1);
            // Only frames on this topic are delivered to doHandleEvent, which still checks the
            // topic itself.
            String[] topics = { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
            props.put(EventConstants.EVENT_TOPIC, topics);
            serviceRegistration = bc.registerService(EventHandler.class.getName(), this, props);
        }

    }

    // Stops frame delivery by clearing the matcher and unregistering the handler. Requests that
    // are already waiting are not woken and run until their own timeout.
    @Deactivate
    protected void deactivate() {

        // //-- Unbind Internal components
        requestResponseService = null;

        // //--- De-register the service
        if (serviceRegistration != null) {

            serviceRegistration.unregister();
            serviceRegistration = null;
        }

    }

    /**
     * Read and apply properties from the configuration
     * 
     * @param map
     */
    private void readComponentProperties(Map<String, Object> map) {
        // Only an Integer value is taken; a missing key or any other type gives 5000 ms, so for
        // example the string "3000" still yields 5000.
        Object timeout = map.get("knxtimeout");
        if (timeout instanceof Integer) {
            this.timeoutKnx = ((Integer) timeout).intValue();
        } else {
            this.timeoutKnx = 5000;
        }
    }

    @Override
    protected void doHandleEvent(Event event) {
        // Accepts an event only if it came from the same DataLink this service sends on and
        // carries a cEMI frame, so frames from other drivers never satisfy a pending request.
        if ("com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(event.getTopic()) && dataLink.equals(event.getProperty("driver"))
                && event.getProperty("frame") instanceof cEMI) {
            handleEvent((cEMI) event.getProperty("frame"));
        }
    }

    private void handleEvent(cEMI frame) {
        logger.debug("received event  {}", frame);
        // Iterates over a snapshot, so the synchronized list is not locked while each holder's
        // monitor is taken, and dataRequest can remove holders meanwhile.
        RequestResponse[] temp = requests.toArray(new RequestResponse[0]);

        for (int i = 0; i < temp.length; i++) {
            // Entering the holder's monitor blocks until the requesting thread has reached wait(),
            // so an answer that arrives right after sending is not lost.
            synchronized (temp[i]) {
                if (temp[i].matcher.match(temp[i].request, frame)) {
                    logger.debug("matched event  {}", frame);

                    busActivityMonitor.monitorResponse(frame);

                    // Every matching holder gets the frame, so one frame can answer several
                    // pending requests at once.
                    temp[i].response = frame;
                    temp[i].notify();
                }
            }
        }
    }

    @Override
    public cEMI dataRequest(L_Data_cEMI pc_req) throws RequestResponseException {
        return dataRequest(pc_req, timeoutKnx);
    }

    @Override
    public cEMI dataRequest(L_Data_cEMI pc_req, long timeOut) throws RequestResponseException {
        RequestResponse temp = new RequestResponse(pc_req, requestResponseService);

        try {
            // The monitor is held from registration through sending until wait() releases it,
            // which is what keeps handleEvent from delivering before the waiter is ready.
            synchronized (temp) {
                requests.add(temp);
                busActivityMonitor.monitorRequest(pc_req);
                dataLink.dataRequest(pc_req);
                // A negative timeOut selects the configured knxtimeout. Zero is passed on as is;
                // the wait loop then never runs, and since handleEvent cannot have entered the
                // monitor, the call ends in RESPONSE_NOT_RECEIVED.
                waitForResponse(temp, timeOut < 0 ? getWaitForResponseTimeout() : timeOut);
            }
        } catch (IOException | InterruptedException e) {
            throw new RequestResponseException(e, RequestResponseExceptionCode.UNKNOWN_ERROR);
        } finally {
            // Runs on success, timeout and error alike, so the list holds only requests that are
            // still waiting.
            requests.remove(temp);
        }

        return temp.response;
    }

    /**
     * Waits for the response from the KNX Media.
     * 
     * @param temp
     *            This request
     * @param timeOut
     *            timeout in milliseconds
     * @throws RequestResponseException
     *             if no response has been received before timeout expires
     */
    private void waitForResponse(RequestResponse temp, long timeOut) throws RequestResponseException {

        // The cast to int means a timeOut above Integer.MAX_VALUE wraps to a different value. For
        // example, 5000 sets the deadline five seconds from now.
        DateTime timeoutEnd = DateTime.now().plusMillis((int) timeOut);

        /**
         * Run loop until :
         * <ul>
         * <li>Event has been received ( response != null )</li>
         * <li>Timeout is expired.</li>
         * </ul>
         */
        while (temp.response == null && DateTime.now().isBefore(timeoutEnd)) {
            try {
                // Waits in slices of at most one second and then rechecks both conditions, so
                // spurious wakeups are absorbed. With 5000 ms and no answer, this is about five
                // wait calls.
                temp.wait(1000l);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the loop continues until a response arrives
                // or the deadline passes.
                logger.debug("thread interrupted while waiting. Timeout is checked", e);
            }
        }

        logger.debug("received response {}", temp.response);
        // Only a null response counts as failure; dataRequest returns whatever frame the matcher
        // accepted.
        if (temp.response == null) {
            throw new RequestResponseException("timeout of " + timeOut + " ms is reached before a response has been received",
                    RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED);
        }

    }

    @Override
    public long getWaitForResponseTimeout() {
        return timeoutKnx;
    }

    // Per-request holder whose own monitor guards response and serves as the wait/notify object
    // shared by dataRequest and handleEvent.
    protected class RequestResponse {
        private cEMI request;
        private cEMI response;
        private RequestResponseMatcher matcher;

        public RequestResponse(cEMI request, RequestResponseMatcher matcher) {
            this.request = request;
            this.matcher = matcher;
            this.response = null;
        }

    }

    protected void bindDataLink(DataLink dataLink) {
        this.dataLink = dataLink;
    }

    // Clears the reference only if the departing instance is the one held, so a replacement bound
    // before the old one leaves is kept.
    protected void unbindDataLink(DataLink dataLink) {
        if (this.dataLink == dataLink) {
            this.dataLink = null;
        }
    }

    protected void bindBusActivityMonitor(BusActivityMonitor busActivityMonitor) {
        this.busActivityMonitor = busActivityMonitor;
    }

    // Same identity check as unbindDataLink.
    protected void unbindBusActivityMonitor(BusActivityMonitor busActivityMonitor) {
        if (this.busActivityMonitor == busActivityMonitor) {
            this.busActivityMonitor = null;
        }
    }

}
