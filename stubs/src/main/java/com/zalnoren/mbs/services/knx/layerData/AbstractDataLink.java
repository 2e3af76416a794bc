/*
 * Stand-in for the platform's base of the KNX data link drivers
 * (com.zalnoren.mbs.services.knx.layerData.AbstractDataLink), written from its subclass in this
 * program (the FT1.2 driver's Service).
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The part of a data link that does not depend on the interface: a driver writes the frames
 * ({@link #dataWrite(cEMI)}) and hands over the messages it receives
 * ({@link #dataReceived(byte[], int, int)}), in the format of its EMI type.
 * <p>
 * {@link #dataRequest(cEMI)} writes an L_Data.req and waits for the interface's L_Data.con. The
 * indications received are posted as frame events (see {@link DataLink}). Connection changes are
 * posted by {@link #notifyConnectionState()}.
 */
public abstract class AbstractDataLink implements DataLink {

	private static final String TOPIC_FRAME = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";
	private static final String TOPIC_CONNECT = "com/zalnoren/mbs/services/knx/layerData/ConnectEvent";
	private static final String TOPIC_DISCONNECT = "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent";

	/** How long an L_Data.req waits for its L_Data.con, in ms. */
	private static final long CONFIRMATION_TIMEOUT = 3000;

	/** The log of the driver's bundle. */
	protected Log log;

	/** The configuration of this data link. */
	protected Dictionary props;

	private ServiceTracker eventAdminTracker;

	/** One L_Data.req at a time waits for its confirmation. */
	private final Object requestLock = new Object();
	private final Object confirmationLock = new Object();
	private L_Data_cEMI pendingRequest;
	private L_Data_cEMI confirmation;

	private final Object tickLock = new Object();
	private long lastFrameTick;

	/** Asks the connection state and posts its event, one change after the other. */
	private final ThreadPoolExecutor notifier = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * @param props
	 *            the configuration of the data link
	 * @param log
	 *            the log of the driver's bundle
	 */
	protected AbstractDataLink(Dictionary props, Log log) {
		this.props = props;
		this.log = log;
	}

	/**
	 * Gives the data link the EventAdmin it posts its events to; called by
	 * {@link AbstractDataLinkActivator}.
	 */
	void setEventAdminTracker(ServiceTracker eventAdminTracker) {
		this.eventAdminTracker = eventAdminTracker;
	}

	/**
	 * Writes one frame to the interface, in the format of {@link #getEMIType()}.
	 */
	protected abstract void dataWrite(cEMI frame) throws IOException, InterruptedException;

	/**
	 * Writes the frame. An L_Data.req then waits up to 3 s for the interface's L_Data.con.
	 * 
	 * @return for an L_Data.req, true if a positive confirmation came; true for other frames
	 */
	public boolean dataRequest(cEMI frame) throws IOException, InterruptedException {
		if (!(frame instanceof L_Data_cEMI) || frame.getMessageCode() != cEMI.L_DATA_REQ) {
			dataWrite(frame);
			return true;
		}

		synchronized (requestLock) {
			L_Data_cEMI request = (L_Data_cEMI) frame;
			synchronized (confirmationLock) {
				pendingRequest = request;
				confirmation = null;
			}
			try {
				dataWrite(request);

				long end = Time.getTick() + CONFIRMATION_TIMEOUT;
				synchronized (confirmationLock) {
					long left = CONFIRMATION_TIMEOUT;
					while (confirmation == null && left > 0) {
						confirmationLock.wait(left);
						left = end - Time.getTick();
					}
					if (confirmation == null) {
						log.warning("[DataLink] no confirmation for " + request, null);
						return false;
					}
					return !confirmation.isConfirmError();
				}
			} finally {
				synchronized (confirmationLock) {
					pendingRequest = null;
				}
			}
		}
	}

	/**
	 * Hands over one message received from the interface: an L_Data.con confirms the pending
	 * request, anything else is posted as a frame event. A message that cannot be read is logged
	 * and dropped.
	 * 
	 * @param buffer
	 *            the bytes
	 * @param offset
	 *            where the message code is
	 * @param length
	 *            the message length
	 */
	protected void dataReceived(byte[] buffer, int offset, int length) {
		cEMI frame;
		try {
			frame = cEMI.read(buffer, offset, length, getEMIType());
		} catch (RuntimeException e) {
			byte[] bytes = new byte[Math.max(0, Math.min(length, buffer.length - offset))];
			System.arraycopy(buffer, offset, bytes, 0, bytes.length);
			log.warning("[DataLink] cannot read the message " + KnxUtil.toHex(bytes), e);
			return;
		}

		if (frame instanceof L_Data_cEMI && frame.getMessageCode() == cEMI.L_DATA_CON) {
			confirm((L_Data_cEMI) frame);
			return;
		}

		postFrame(frame);
	}

	private void confirm(L_Data_cEMI con) {
		synchronized (confirmationLock) {
			L_Data_cEMI request = pendingRequest;
			// a confirmation repeats the frame it confirms; one without TPDU is matched on its
			// destination alone
			if (request != null && con.getDestination() == request.getDestination()
					&& (con.getAPCI() < 0 || (con.getAPCI() == request.getAPCI() && con.getTPCI() == request.getTPCI()))) {
				confirmation = con;
				confirmationLock.notifyAll();
			} else {
				log.debug("[DataLink] confirmation without request: " + con, null);
			}
		}
	}

	private void postFrame(cEMI frame) {
		long now = Time.getTick();
		long diff;
		synchronized (tickLock) {
			diff = now - lastFrameTick;
			lastFrameTick = now;
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("timestamp", Long.valueOf(now));
		properties.put("driver_pid", getPid());
		properties.put("driver", this);
		properties.put("frame", frame);
		properties.put("last_frame", Long.valueOf(diff));
		if (frame instanceof L_Data_cEMI) {
			L_Data_cEMI data = (L_Data_cEMI) frame;
			properties.put("source", Integer.valueOf(data.getSource()));
			properties.put("target", Integer.valueOf(data.getDestination()));
			properties.put("priority", Integer.valueOf(data.getPriority()));
			properties.put("tpci", Integer.valueOf(data.getTPCI()));
			properties.put("apci", Integer.valueOf(data.getAPCI()));
		}
		log.debug("[DataLink] received " + frame, null);
		post(new Event(TOPIC_FRAME, properties));
	}

	/**
	 * Posts a connect or disconnect event, chosen by {@link #isConnected()}. The state is asked on a
	 * thread of the data link's own: a driver calls this from its read thread while another of its
	 * threads may hold the driver's lock and wait for that read thread to end.
	 */
	protected void notifyConnectionState() {
		notifier.execute(new Runnable() {
			public void run() {
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("driver_pid", getPid());
				properties.put("driver", AbstractDataLink.this);
				post(new Event(isConnected() ? TOPIC_CONNECT : TOPIC_DISCONNECT, properties));
			}
		});
	}

	private void post(Event event) {
		ServiceTracker tracker = eventAdminTracker;
		EventAdmin eventAdmin = tracker == null ? null : (EventAdmin) tracker.getService();
		if (eventAdmin != null) {
			eventAdmin.postEvent(event);
		} else {
			log.debug("[DataLink] no EventAdmin, event dropped: " + event.getTopic(), null);
		}
	}

	private String getPid() {
		Object pid = props == null ? null : props.get(Constants.SERVICE_PID);
		return pid == null ? "" : pid.toString();
	}

	/**
	 * No group cache is kept.
	 */
	public boolean isGroupCacheEnabled() {
		return false;
	}

	public L_Data_cEMI queryGroupCache(int address) {
		return null;
	}

	/**
	 * @return the factory pid of the data link's configuration, which names the kind of driver
	 */
	public String getType() {
		Object type = props == null ? null : props.get(ConfigurationAdmin.SERVICE_FACTORYPID);
		return type == null ? getClass().getName() : type.toString();
	}
}
