package com.welvera.easy.services.reportgenerator.event;

import com.google.common.base.Stopwatch;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inner utility handler to listen to report generation event in order to compute some chronometries.
 */
@Component(immediate = true)
public class ReportGeneratorEventHandlerImpl implements EventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The bundle context. **/
	private BundleContext bc;

	/** The OSGI registration service for this event handler. **/
	private ServiceRegistration registerService;

	/** Chronometries. Key in the matrix is the unique ID of the installation. **/
	private Map<String, Map<String, Stopwatch>> stopwatchesMap = new HashMap<String, Map<String, Stopwatch>>();

	/**
	 * OSGI activation method. Will register the handler.
	 */
	@Activate
	protected void activate(ComponentContext ctxt) {
		this.bc = ctxt.getBundleContext();
		registerEvents();
	}

	/**
	 * Register event subscription.
	 */
	private void registerEvents() {
		final String[] topics = new String[] { "com/welvera/osgi/fw/services/reportgenerator/event" };
		final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		dict.put(EventConstants.EVENT_TOPIC, topics);
		if (registerService == null) {
			// Registers at most once per instance, and only for the single report generator event
			// topic, so the handler receives no other events.
			registerService = bc.registerService(EventHandler.class.getName(), ReportGeneratorEventHandlerImpl.this,
					dict);
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Events that are neither start nor stop events are ignored.
		if (ReportGeneratorEventUtils.isStartedEvent(event)) {
			startStep(event);
		} else if (ReportGeneratorEventUtils.isStoppedEvent(event)) {
			stopStep(event);
		}
	}

	/**
	 * Stop stopwatch for the current input event
	 * 
	 * @param event
	 */
	private synchronized void stopStep(Event event) {
		final String id = ReportGeneratorEventUtils.extractId(event);
		final String step = ReportGeneratorEventUtils.extractStep(event);
		Map<String, Stopwatch> map = stopwatchesMap.get(id);

		if (map != null) {
			// A stop for an unknown installation or an unstarted step does nothing.
			if (map.get(step) != null) {
				map.get(step).stop();
			}

			// Print result and remove if the process is done
			if (ReportGeneratorEventUtils.isProcessEvent(event)) {
				// Numbering starts at 0, so three steps print as 0/3, 1/3 and 2/3, in the order
				// the steps were first started.
				int currentStep = 0;
				final int totalStep = map.keySet().size();
				final StringBuilder sb = new StringBuilder();
				for (Iterator<Entry<String, Stopwatch>> it = map.entrySet().iterator(); it.hasNext();) {
					Entry<String, Stopwatch> e = it.next();
					sb.append(MessageFormat.format("Step {0}/{1} - {2} terminate in {3}\n", currentStep++, totalStep,
							e.getKey(), e.getValue().toString()));
				}
				logger.debug(sb.toString());
				// Dropping the installation's entry means its next start event begins a fresh set
				// of timings.
				stopwatchesMap.remove(id);
			}

		}
	}

	/**
	 * Start stopwatch for the current input event
	 * 
	 * @param event
	 */
	private synchronized void startStep(Event event) {
		final String id = ReportGeneratorEventUtils.extractId(event);
		final String step = ReportGeneratorEventUtils.extractStep(event);
		Map<String, Stopwatch> map = stopwatchesMap.get(id);
		if (map == null) {
			// Insertion order keeps the summary in the order the steps were started.
			map = new LinkedHashMap<String, Stopwatch>();
		}
		// Restarting a known step replaces its stopwatch but keeps the step's original position in
		// the map.
		map.put(step, Stopwatch.createStarted());
		stopwatchesMap.put(id, map);
	}
}
