package com.welvera.osgi.fw.services.reportgenerator.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Builds and reads the events of a report generation, all posted on {@link #TOPIC}:
 * <ul>
 * <li>the start and the stop of the whole generation and of each of its steps, with the unique id
 * of the report ({@link #ID}), the name of the step ({@link #STEP}), the state ({@link #STARTED} or
 * {@link #STOPPED}) and whether it is the whole generation ({@link #PROCESS});</li>
 * <li>the progress of the generation, with its name as state and the progress in percent
 * ({@link #PROGRESS}).</li>
 * </ul>
 */
public final class ReportGeneratorEventUtils {

	/** Topic of every report generation event. */
	public static final String TOPIC = "com/welvera/osgi/fw/services/reportgenerator/event";

	/** Property: the unique id of the report. */
	public static final String ID = "id";

	/** Property: the name of the step. */
	public static final String STEP = "step";

	/** Property: the state. */
	public static final String STATE = "state";

	/** Property: true for the whole generation, false for one of its steps. */
	public static final String PROCESS = "process";

	/** Property: the progress, in percent. */
	public static final String PROGRESS = "progress";

	/** State of a start event. */
	public static final String STARTED = "started";

	/** State of a stop event. */
	public static final String STOPPED = "stopped";

	private ReportGeneratorEventUtils() {
	}

	public static Event buildGlobalProcessStartedEvent(final String id, final String step) {
		return buildStepEvent(id, step, STARTED, true);
	}

	public static Event buildGlobalProcessStoppedEvent(final String id, final String step) {
		return buildStepEvent(id, step, STOPPED, true);
	}

	public static Event buildStepStartedEvent(final String id, final String step) {
		return buildStepEvent(id, step, STARTED, false);
	}

	public static Event buildStepStoppedEvent(final String id, final String step) {
		return buildStepEvent(id, step, STOPPED, false);
	}

	/**
	 * @param state
	 *            the name of the progressing generation.
	 * @param progress
	 *            the progress, in percent.
	 * @return the progress event.
	 */
	public static Event buildGenerationProgressEvent(final String state, final float progress) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(STATE, state);
		properties.put(PROGRESS, Float.valueOf(progress));
		return new Event(TOPIC, properties);
	}

	public static boolean isStartedEvent(final Event event) {
		return STARTED.equals(event.getProperty(STATE));
	}

	public static boolean isStoppedEvent(final Event event) {
		return STOPPED.equals(event.getProperty(STATE));
	}

	/**
	 * @return true when the event is about the whole generation rather than one of its steps.
	 */
	public static boolean isProcessEvent(final Event event) {
		return Boolean.TRUE.equals(event.getProperty(PROCESS));
	}

	public static String extractId(final Event event) {
		return (String) event.getProperty(ID);
	}

	public static String extractStep(final Event event) {
		return (String) event.getProperty(STEP);
	}

	private static Event buildStepEvent(final String id, final String step, final String state, final boolean process) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		// Event properties can't hold null values in every EventAdmin, so a missing id or step is
		// left out.
		if (id != null) {
			properties.put(ID, id);
		}
		if (step != null) {
			properties.put(STEP, step);
		}
		properties.put(STATE, state);
		properties.put(PROCESS, Boolean.valueOf(process));
		return new Event(TOPIC, properties);
	}
}
