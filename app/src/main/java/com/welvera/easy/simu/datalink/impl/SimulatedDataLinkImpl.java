/*
 * Simulates a KNX data link as an OSGi service. Frames passed to dataRequest go to request
 * processors that are bound at runtime: raw frames to the raw set and data frames to the data set.
 * The frames returned by the first processor that answers are posted through EventAdmin as frame
 * events. connect and disconnect flip a shared connected flag and post a connect or disconnect
 * event, while reset only sets the flag. The processor sets are created lazily by the bind
 * methods, so dataRequest treats a null set as empty.
 */
package com.welvera.easy.simu.datalink.impl;

import com.welvera.easy.simu.datalink.requestprocessor.DataCemiRequestProcessor;
import com.welvera.easy.simu.datalink.requestprocessor.RawCemiRequestProcessor;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DataLink.class)
public class SimulatedDataLinkImpl implements DataLink {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	// list of registered DataCemiRequestProcessor
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, 
			bind = "bindDataCemi", 
			unbind = "unbindDataCemi", 
			referenceInterface = DataCemiRequestProcessor.class, 
			policy = ReferencePolicy.DYNAMIC)
	private Set<DataCemiRequestProcessor> dataCemiRequestProcessors;

	// list of registered RawCemiRequestProcessor
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, 
			bind = "bindRawCemi", 
			unbind = "unbindRawCemi", 
			referenceInterface = RawCemiRequestProcessor.class, 
			policy = ReferencePolicy.DYNAMIC)
	private Set<RawCemiRequestProcessor> rawCemiRequestProcessors;

	/**
	 * Receives every connect, disconnect and frame event this link posts; unbindEventAdmin clears
	 * it only when the departing instance is the one held.
	 */
	@Reference
	private EventAdmin eventAdmin;

	/**
	 * Tick of the last posted frame event; it starts at 0, so the first frame's last_frame value
	 * equals the tick itself.
	 */
	private long lastEventTime;

	/**
	 * Starts true, so isConnected reports a connection before connect is ever called.
	 */
	private boolean isConnected = true;

	/**
	 * Creates the set on first bind. A HashSet ignores a processor bound twice, and its iteration
	 * order, which decides which processor dataRequest asks first, is unspecified.
	 */
	protected void bindDataCemi(DataCemiRequestProcessor requestProcessor) {
		if (dataCemiRequestProcessors == null) {
			dataCemiRequestProcessors = new HashSet<DataCemiRequestProcessor>();
		}
		dataCemiRequestProcessors.add(requestProcessor);

	}

	/**
	 * Tolerates an unbind before any bind by skipping the null set.
	 */
	protected void unbindDataCemi(DataCemiRequestProcessor requestProcessor) {
		if (dataCemiRequestProcessors != null) {
			dataCemiRequestProcessors.remove(requestProcessor);
		}
	}

	/**
	 * Same lazy creation as bindDataCemi, for processors of raw frames.
	 */
	protected void bindRawCemi(RawCemiRequestProcessor requestProcessor) {
		if (rawCemiRequestProcessors == null) {
			rawCemiRequestProcessors = new HashSet<RawCemiRequestProcessor>();
		}
		rawCemiRequestProcessors.add(requestProcessor);

	}

	protected void unbindRawCemi(RawCemiRequestProcessor requestProcessor) {
		if (rawCemiRequestProcessors != null) {
			rawCemiRequestProcessors.remove(requestProcessor);
		}
	}

	@Override
	public void connect() throws IOException, InterruptedException {
		logger.debug("SimulatedDataLinkImpl#connect");
		isConnected = true;

		notifyConnectionState();
	}

	/**
	 * Picks the topic from the current flag, so callers must set isConnected before calling.
	 * postEvent delivers asynchronously, and the event carries an empty property map.
	 */
	private void notifyConnectionState() {
		logger.debug("[EIB Driver] Post Event: is connected {}", isConnected);
		Event event;
		if (isConnected) {
			event = new Event("com/zalnoren/mbs/services/knx/layerData/ConnectEvent", new HashMap());
		} else {
			event = new Event("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent", new HashMap());
		}
		eventAdmin.postEvent(event);
	}

	@Override
	public void disconnect() throws IOException, InterruptedException {
		logger.debug("SimulatedDataLinkImpl#disconnect");
		isConnected = false;

		notifyConnectionState();
	}

	@Override
	public void reset() throws IOException, InterruptedException {
		logger.debug("SimulatedDataLinkImpl#reset");
		// Unlike connect, reset posts no connect event, so listeners are not told the state
		// changed.
		isConnected = true;
	}

	@Override
	public boolean isConnected() {
		logger.debug("SimulatedDataLinkImpl#isConnected {}", isConnected);
		return isConnected;
	}

	/**
	 * Dispatches by frame class: an L_Raw_cEMI is checked first and goes only to raw processors,
	 * an L_Data_cEMI only to data processors, and any other cEMI reaches none. Processors are
	 * asked in set order until one returns a non-empty collection, and later ones are not asked.
	 * Example: if the first returns an empty list and the second returns two frames, both are
	 * posted in order and true is returned.
	 */
	@Override
	public synchronized boolean dataRequest(cEMI request) throws IOException, InterruptedException {
		logger.debug("SimulatedDataLinkImpl#dataRequest {}", request);
		Collection<cEMI> responses = new ArrayList<cEMI>();

		if (request instanceof L_Raw_cEMI) {
			// handle raw cemi
			Iterator<RawCemiRequestProcessor> iterator = rawCemiRequestProcessors != null ? rawCemiRequestProcessors.iterator() : new HashSet<RawCemiRequestProcessor>().iterator();
			while (iterator.hasNext() && responses.isEmpty()) {
				RawCemiRequestProcessor processor = iterator.next();
				responses.addAll(processor.process((L_Raw_cEMI) request));
			}
			
		} else if (request instanceof L_Data_cEMI) {
			// handle data cemi
			Iterator<DataCemiRequestProcessor> iterator = dataCemiRequestProcessors != null ? dataCemiRequestProcessors.iterator() : new HashSet<DataCemiRequestProcessor>().iterator();
			while (iterator.hasNext() && responses.isEmpty()) {
				DataCemiRequestProcessor processor = iterator.next();
				responses.addAll(processor.process((L_Data_cEMI) request));
			}
		}

		// With no answer the request is logged as an error and false is returned; otherwise each
		// frame goes through notify, which drops invalid frames, yet the return value still counts
		// them.
		if (responses.isEmpty()) {
			logger.error("SimulatedDataLinkImpl#dataRequest no action for frame {}", request);
		} else {
			for (cEMI response : responses) {
				notify(response);
			}
		}
		return !responses.isEmpty();
	}

	@Override
	public int getEMIType() {
		logger.debug("SimulatedDataLinkImpl#getEMIType");
		return 0;
	}

	@Override
	public boolean isGroupCacheEnabled() {
		logger.debug("SimulatedDataLinkImpl#isGroupCacheEnabled");
		return false;
	}

	/**
	 * The group cache is reported disabled, so this answers null whatever the address.
	 */
	@Override
	public L_Data_cEMI queryGroupCache(int address) {
		logger.debug("SimulatedDataLinkImpl#queryGroupCache");
		return null;
	}

	@Override
	public String getType() {
		logger.debug("SimulatedDataLinkImpl#getType");
		return null;
	}

	/**
	 * Builds the frame event. timestamp is the current tick and last_frame is the ticks since the
	 * previous posted frame; data frames also carry source, target, priority, TPCI and APCI.
	 * Example: frames at ticks 1000 and 1250 give last_frame 250 for the second. lastEventTime
	 * advances only for frames that pass isValid.
	 */
	protected void notify(cEMI frame) {
		if (isValid(frame)) {
			long now = Time.getTick();
			long diff = now - lastEventTime;
			lastEventTime = now;

			Map<String, Object> localDictionary = new HashMap<String, Object>();
			localDictionary.put("timestamp", new Long(now));
			localDictionary.put("driver_pid", "simulator");
			localDictionary.put("driver", this);
			localDictionary.put("frame", frame);
			localDictionary.put("last_frame", new Long(diff));

			if (frame instanceof L_Data_cEMI) {
				L_Data_cEMI dataCemi = (L_Data_cEMI) frame;
				localDictionary.put("source", dataCemi.getSource());
				localDictionary.put("target", dataCemi.getDestination());
				localDictionary.put("priority", dataCemi.getPriority());
				localDictionary.put("tpci", dataCemi.getTPCI());
				localDictionary.put("apci", dataCemi.getAPCI());
			}

			Event event = new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent", localDictionary);
			logger.debug("[EIB Driver] Post Event: {}, frame = {}, time since last event: {}", new Object[] { event, frame, diff });
			eventAdmin.postEvent(event);
		}
	}

	/**
	 * Accepts any raw frame, but a data frame only when getDataLong is non-null; null and other
	 * cEMI kinds are rejected.
	 */
	private boolean isValid(cEMI frame) {
		return frame != null && (frame instanceof L_Raw_cEMI || (frame instanceof L_Data_cEMI && (((L_Data_cEMI) frame).getDataLong() != null)));
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;

	}

	/**
	 * Clears the reference only if it is the instance being unbound, so an unbind arriving after a
	 * newer bind keeps the newer service.
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
