/*
 * Estimates KNX bus load as a percentage of the 9600 bit/s maximum and logs it at debug level.
 * Each request starts a new exchange: the size of the previous exchange is saved to a bounded
 * history, and the new request size replaces the running total. Responses then add to that total
 * until the next request arrives. Both entry points are synchronized because they share the
 * running total and the history.
 */
package com.welvera.easy.knx.communicator.impl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.util.time.Time;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(BusActivityMonitor.class)
public class BusActivityMonitorImpl implements BusActivityMonitor {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * In the size formula, multiplies each reported frame unit; for example, a size of 10 becomes
     * 167 + 11 * 10 = 277.
     */
    private static final int COEFFICIENT = 11;

    private static final int FIXED_FRAME_LENGHT = 167;

    private static final int BUS_MAX_SPEED_BIT_S = 9600;

    /**
     * Caps the history at ten entries, so the rate always covers at most the last ten exchanges.
     */
    private static final int HISTORY_SIZE = 10;

    private volatile Queue<MonitoredFrame> requestResponseHistory = new LinkedBlockingQueue<BusActivityMonitorImpl.MonitoredFrame>(
            HISTORY_SIZE);

    /**
     * Running size of the current exchange: the request plus all responses received since that
     * request.
     */
    private volatile int framesSize;

    @Override
    public synchronized void monitorRequest(cEMI frame) {
        // Must run before the reset below so the finished exchange is stored with its full total.
        addFramesToHistory();

        framesSize = getFullFrameSize(frame.getSize(1025));
        monitor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void monitorResponse(cEMI frame) {
        // Adds to the total without touching the history, so a response only counts once the next
        // request saves the exchange.
        framesSize += getFullFrameSize(frame.getSize(1025));
    }

    private int getFullFrameSize(int frameSize) {
        int size = 0;

        // A size of zero or less contributes nothing, so the fixed overhead is not added for empty
        // frames.
        if (frameSize > 0) {
            size = FIXED_FRAME_LENGHT + COEFFICIENT * frameSize;
        }

        return size;
    }

    private void monitor() {
        // At least two entries are needed to get a time span between the oldest and the newest.
        if (requestResponseHistory.size() > 1) {
            MonitoredFrame[] monitoredFrames = requestResponseHistory.toArray(new MonitoredFrame[0]);
            long durationMS = (monitoredFrames[monitoredFrames.length - 1].timeBeforeTransmissionMS - monitoredFrames[0].timeBeforeTransmissionMS);

            int lengthBits = 0;
            // Adds up every entry except the newest, giving the bits sent between the first and
            // last timestamps.
            for (int i = 0; i < monitoredFrames.length - 1; i++) {
                lengthBits += monitoredFrames[i].frameSizeBits;
            }

            // Converts bits per millisecond to bits per second; for example, 2770 bits over 1000
            // ms gives 2770 bit/s, which logs as 28%.
            double busSpeedRate = (double) lengthBits / durationMS * 1000;
            logger.debug("{} bus activity rate {}%", Time.getTick(), (int) (busSpeedRate / BUS_MAX_SPEED_BIT_S * 100));
        }
    }

    private void addFramesToHistory() {
        // Drops the oldest entry before adding a new one, so the bounded queue has room and offer
        // does not fail.
        if (requestResponseHistory.size() == HISTORY_SIZE) {
            requestResponseHistory.poll();
        }
        if (!requestResponseHistory.offer(new MonitoredFrame(Time.getTick(), framesSize))) {
            logger.error("impossible to add frame to history");
        }
    }

    private class MonitoredFrame {
        private long timeBeforeTransmissionMS;
        private int frameSizeBits;

        public MonitoredFrame(long timeBeforeTransmissionMS, int frameSizeBits) {
            this.timeBeforeTransmissionMS = timeBeforeTransmissionMS;
            this.frameSizeBits = frameSizeBits;
        }

    }
}
