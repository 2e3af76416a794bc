package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.knx.datalink.HasSerialPortManager;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as a periodic watchdog for the KNX data link. On each timer tick it reconnects a link that
 * is down. If the link is up, it pings the board only when nothing has marked the connection alive
 * within the configured delay, and it disconnects when sending that ping fails. External callers
 * report activity through connectionIsAlive, which resets the clock the ping check uses.
 */
public class KnxBoardMonitor implements TimerListener {

    Logger logger = LoggerFactory.getLogger(getClass());

    private final static int MESSAGE_CODE = 0x10;

    private final static byte[] KNX_MODE_REQUEST = new byte[] { (byte) 0xFD, 0x00, 0x03 };

    private DataLink knxDataLink;

    private int knxPingTimerDelayMS;

    private long lastTimeConnectionWasAlive;

    public KnxBoardMonitor(DataLink knxDataLink, int knxPingTimerDelay) {
        this.knxDataLink = knxDataLink;
        knxPingTimerDelayMS = knxPingTimerDelay;
        // Starting the clock at construction means the first ping is not sent until the delay has
        // passed.
        lastTimeConnectionWasAlive = DateTime.now().getMillis();
    }

    public void timer(int timerId) {
        logger.debug("KnxBoardMonitor: check if the knx connection is up.");
        if (knxDataLink.isConnected()) {
            logger.debug("KnxBoardMonitor: The knx connection is up, try to send a request to the board.");
            if (!isKnxBoardAlive()) {
                logger.debug("KnxBoardMonitor: Knx board does not ack sent requests, disconnect the datalink.");
                try {
                    // After this disconnect, a later tick finds the link down and tries to
                    // reconnect it.
                    knxDataLink.disconnect();
                } catch (IOException | InterruptedException e) {
                    logger.error("KnxBoardMonitor: an error occured while trying to disconnect the DataLink.", e);
                }
            }
        } else {
            logger.debug("KnxBoardMonitor: The knx connection is down, try to reconnect");
            try {
                knxDataLink.connect();
            } catch (IOException | InterruptedException e) {
                // Reconnect failures are only logged at debug level, and the next tick tries
                // again.
                logger.debug("KnxBoardMonitor: an error occured while trying to auto reconnect the DataLink.", e);
            }
        }
    }

    public void connectionIsAlive() {
        lastTimeConnectionWasAlive = DateTime.now().getMillis();
    }

    protected boolean isKnxBoardAlive() {
        // For example, with a 5000 ms delay and the last activity 6000 ms ago, a ping is sent; if
        // the last activity was 3000 ms ago, the method returns true without sending anything.
        if (DateTime.now().getMillis() - lastTimeConnectionWasAlive > knxPingTimerDelayMS) {
            try {
                L_Raw_cEMI pingFrame = new L_Raw_cEMI(MESSAGE_CODE);
                pingFrame.setRawFrame(KNX_MODE_REQUEST);
                // Serial data links get the ping as a raw frame; any other link sends it through
                // the normal data request path.
                if (knxDataLink instanceof HasSerialPortManager) {
                    ((HasSerialPortManager) knxDataLink).writeRawFrame(pingFrame);
                } else {
                    knxDataLink.dataRequest(pingFrame);
                }
            } catch (IOException | InterruptedException e) {
                logger.error("knx board is not responding", e);
                return false;
            }
        }

        // True means no ping was needed or the ping was sent without an exception; a reply from
        // the board is not waited for here.
        return true;
    }

}
