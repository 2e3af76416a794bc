/*
 * Performs RF-specific product operations over KNX: reading and writing a product's repeater flag,
 * and switching products of the multi object type to ready mode. Each bus operation runs with the
 * coupler's RF filters started and locked, and a finally block releases them. The object-type read
 * is asynchronous. The component registers itself as an OSGi event handler for frame events, parks
 * a Response per address in pendingRequests, sends a property read frame and waits. doHandleEvent
 * then fills in and wakes the matching Response when a reply frame from that address arrives.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.product.ProductRfService;
import com.welvera.easy.services.product.constants.ProductConstants;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ProductRfServiceImpl extends AbstractEventHandlerProxy implements ProductRfService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Upper bound in milliseconds on waiting for the object-type reply; convertToReady reports it
	 * divided by 1000, as 5 s.
	 */
	private final static long RESPONSE_TIMEOUT = 5000;
	/**
	 * Offset in the reply frame's long data where the two object-type bytes start.
	 */
	private final static int READ_BLOCK_DATA_START_INDEX = 4;

	@Reference
	KnxCommunicator communicator;

	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Reference
	private KnxMediaService knxMediaService;

	/**
	 * Meeting point between the waiting reader and the event handler. data starts as two zero
	 * bytes and keeps them when a reply is too short to carry an object type.
	 */
	private class Response {
		protected boolean hasResponded = false;
		protected byte[] data = new byte[2];
	}

	private ServiceRegistration serviceRegistration;
	/**
	 * A concurrent map because the requesting thread adds and removes entries while the event
	 * handler thread looks them up by source address.
	 */
	private Map<IndividualAddress, Response> pendingRequests = new ConcurrentHashMap<IndividualAddress, ProductRfServiceImpl.Response>();

	@Activate
	protected void activate(BundleContext bc) {

		// Registers at most once per activation; deactivate clears the registration, so a later
		// activate registers again.
		if (serviceRegistration == null) {
			serviceRegistration = bc.registerService(EventHandler.class.getName(), this, getEventDictionnary());
		}
	}

	private Dictionary<String, Object> getEventDictionnary() {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();

		String[] topics = new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		dict.put(EventConstants.EVENT_TOPIC, topics);

		String eventFilter = "(apci=982)"; // 0x03D6 ,hex value of product response
		dict.put(EventConstants.EVENT_FILTER, eventFilter);

		return dict;
	}

	@Deactivate
	protected void deactivate() {

		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}

	}

	@Override
	public void writeProductRepeater(IndividualAddress address, boolean repeater) throws ProductException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// The flag goes on the wire as one byte: 1 for repeater on, 0 for off.
			byte[] data = { 00 };
			if (repeater) {
				data = new byte[] { 1 };
			}
			communicator.propertyWrite(address, 0, 201, 1, 1, data);
		} catch (AbstractKnxException e) {
			throw new ProductException("Error while writing Repeater Value on product " + address.toString(), e, ProductExceptionCode.REPEATER_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	public boolean readProductRepeater(IndividualAddress address) throws ProductException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());

			byte[] rawValue = communicator.propertyRead(address, 0, 201, 1, 1);

			// The first four reply bytes are skipped, and the flag counts as set only if exactly
			// one byte equal to 1 remains: {a,b,c,d,1} gives true, while {a,b,c,d,1,0} or
			// {a,b,c,d,0} give false.
			byte[] readValue = Arrays.copyOfRange(rawValue, 4, rawValue.length);

			return Arrays.equals(readValue, new byte[] { 1 });
		} catch (AbstractKnxException e) {
			throw new ProductException("Error while writing Repeater Value on product " + address.toString(), e, ProductExceptionCode.REPEATER_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	public synchronized void convertToReady(IndividualAddress address) throws ProductException {
		Response response = readObjectType(address);
		if (response.hasResponded) {
			if (Arrays.equals(response.data, ProductConstants.RF_MULTI_OBJECT_TYPE)) {
				setReadyModeOnObject(address);
			} else {
				logger.info("product of address {} is not MULTI", address);
			}
		} else {
			logger.error("product of address {} did not respond in time ({} s) to object type request", address, RESPONSE_TIMEOUT / 1000);
		}
	}

	private Response readObjectType(IndividualAddress address) throws ProductException {
		Response response = new Response();
		try {
			// The monitor is taken before the Response is published in pendingRequests. The
			// handler cannot notify until wait releases the monitor, so an early reply cannot be
			// lost between send and wait.
			synchronized (response) {
				couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
				pendingRequests.put(address, response);
				L_Data_cEMI frame = P2PService.A_PropertyValue_Read(address.getAddress(), 1, 2, 1, 1, 1, true);
				knxMediaService.dataRequestOnDataLink(frame);
				// Returns on notify or after the timeout; the caller tells the two apart through
				// hasResponded.
				response.wait(RESPONSE_TIMEOUT);
			}
		} catch (AbstractKnxException | InterruptedException e) {
			throw new ProductException("Error while writing ready mode to product " + address.toString(), e, ProductExceptionCode.REQUEST_ERROR);
		} finally {
			// Removing the entry on every exit stops a late reply from reaching a Response that no
			// thread waits on anymore.
			pendingRequests.remove(address);
			couplerFiltersControllerService.unlockAndStopFilters();
		}
		return response;
	}

	private void setReadyModeOnObject(IndividualAddress address) throws ProductException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// Runs in its own filter lock cycle, separate from the object-type read that came
			// before it.
			communicator.propertyWrite(address, 2, 51, 1, 1, new byte[] { 00 });
		} catch (AbstractKnxException e) {
			throw new ProductException("Error while writing ready mode to product " + address.toString(), e, ProductExceptionCode.REQUEST_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	protected void doHandleEvent(Event event) {
		// Only frames matching the registered topic and filter arrive here, and replies from
		// addresses with no pending request are dropped.
		L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
		IndividualAddress address = new IndividualAddress(frame.getSource());
		Response response = pendingRequests.get(address);
		if (response != null) {
			synchronized (response) {
				// A reply counts as answered even when it is shorter than six bytes; then no bytes
				// are copied and data stays at its two zeros.
				response.hasResponded = true;
				if (frame.getDataLong().length >= 6) {// in case of empty object type
					System.arraycopy(frame.getDataLong(), READ_BLOCK_DATA_START_INDEX, response.data, 0, 2); // read object type response data seats on last 2 bytes
				}
				// Wakes the thread blocked in readObjectType, which regains the Response monitor
				// once this block exits.
				response.notify();
			}
		}
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	/**
	 * Clears the reference only if it still holds this exact instance, as with the other two
	 * references below.
	 */
	protected void unbindCommunicator(KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
			this.couplerFiltersControllerService = null;
		}
	}

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
		if (this.knxMediaService == knxMediaService) {
			this.knxMediaService = null;
		}
	}
}
