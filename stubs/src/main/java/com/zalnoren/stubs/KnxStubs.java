/*
 * Start and stop of the stand-in for the platform's KNX stack (com.zalnoren.mbs.services.knx.*):
 * delivers the data links' frame events to the application layer and registers its services.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;
import com.zalnoren.mbs.services.knx.layerApp.RequestResponseMatcher;
import com.zalnoren.mbs.services.knx.layerApp.RequestResponseService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registration of the stand-in of the platform's KNX stack (com.zalnoren.mbs.services.knx.*),
 * called by {@link StubsActivator}.
 * <p>
 * It receives the frame events that the data links post and hands each received frame to the
 * application layer objects waiting for one ({@link FrameListener}s: pending requests of a
 * {@link RequestResponseService}, open connections of a {@link P2PConnectedService}). For each
 * registered {@link DataLink} it registers a {@link RequestResponseService} (also as
 * {@link RequestResponseMatcher}) and a {@link P2PConnectedService} working on it, with the
 * property "datalink.service.id" naming the data link's service id.
 */
public final class KnxStubs {

	/**
	 * An application layer object that waits for received frames.
	 */
	public interface FrameListener {

		/**
		 * @param driver
		 *            the data link that received the frame
		 * @param frame
		 *            the frame
		 */
		void frameReceived(Object driver, cEMI frame);
	}

	private static final String TOPIC_FRAME = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";

	private static final List<FrameListener> LISTENERS = new CopyOnWriteArrayList<FrameListener>();

	private static ServiceRegistration frameHandlerRegistration;

	private static ServiceTracker dataLinkTracker;

	private static Log log;

	private KnxStubs() {
	}

	/**
	 * Registers the frame event handler and starts following the data links.
	 */
	public static synchronized void start(final BundleContext bc) {
		if (frameHandlerRegistration != null) {
			return;
		}
		log = new Log(bc);
		final Log serviceLog = log;
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(EventConstants.EVENT_TOPIC, new String[] { TOPIC_FRAME });
		frameHandlerRegistration = bc.registerService(EventHandler.class.getName(), new EventHandler() {
			public void handleEvent(Event event) {
				Object frame = event.getProperty("frame");
				if (frame instanceof cEMI) {
					frameReceived(event.getProperty("driver"), (cEMI) frame);
				}
			}
		}, properties);

		dataLinkTracker = new ServiceTracker(bc, DataLink.class.getName(), new ServiceTrackerCustomizer() {
			public Object addingService(ServiceReference reference) {
				DataLink dataLink = (DataLink) bc.getService(reference);
				if (dataLink == null) {
					return null;
				}
				Hashtable<String, Object> serviceProperties = new Hashtable<String, Object>();
				serviceProperties.put("datalink.service.id", reference.getProperty(Constants.SERVICE_ID));
				return new ServiceRegistration[] {
						bc.registerService(new String[] { RequestResponseService.class.getName(), RequestResponseMatcher.class.getName() },
								new RequestResponseService(dataLink), serviceProperties),
						bc.registerService(P2PConnectedService.class.getName(), new P2PConnectedService(dataLink, serviceLog),
								serviceProperties) };
			}

			public void modifiedService(ServiceReference reference, Object service) {
				// the application layer services keep working on the same data link
			}

			public void removedService(ServiceReference reference, Object service) {
				for (ServiceRegistration registration : (ServiceRegistration[]) service) {
					try {
						registration.unregister();
					} catch (IllegalStateException e) {
						// already unregistered with the bundle
					}
				}
				bc.ungetService(reference);
			}
		});
		dataLinkTracker.open();
	}

	/**
	 * Withdraws what {@link #start(BundleContext)} registered.
	 */
	public static synchronized void stop() {
		if (dataLinkTracker != null) {
			dataLinkTracker.close();
			dataLinkTracker = null;
		}
		if (frameHandlerRegistration != null) {
			try {
				frameHandlerRegistration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered with the bundle
			}
			frameHandlerRegistration = null;
		}
		LISTENERS.clear();
		if (log != null) {
			log.close();
			log = null;
		}
	}

	/**
	 * Hands a frame that a data link received to the listeners waiting for one.
	 * 
	 * @param driver
	 *            the data link that received the frame
	 * @param frame
	 *            the frame
	 */
	public static void frameReceived(Object driver, cEMI frame) {
		for (FrameListener listener : LISTENERS) {
			listener.frameReceived(driver, frame);
		}
	}

	/**
	 * Hands the received frames to this listener until it is removed.
	 */
	public static void addFrameListener(FrameListener listener) {
		LISTENERS.add(listener);
	}

	/**
	 * Stops handing frames to this listener.
	 */
	public static void removeFrameListener(FrameListener listener) {
		LISTENERS.remove(listener);
	}
}
