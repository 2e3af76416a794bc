package com.welvera.osgi.fw.utils.events;

import java.util.Arrays;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Creates the {@link BlockingEventHandler}s that wait for one event of any of the given topics.
 */
public final class BlockingEventHandlerFactory {

	private BlockingEventHandlerFactory() {
	}

	/**
	 * @return a registered handler waiting for one event of any of the topics
	 */
	public static BlockingEventHandler getBlockingEventHandler(BundleContext bc, String... topics) {
		return getBlockingEventHandler(bc, null, topics);
	}

	/**
	 * @param properties
	 *            the property values the waited event must all carry; null for any event
	 * @return a registered handler waiting for one event of any of the topics
	 */
	public static BlockingEventHandler getBlockingEventHandler(BundleContext bc, Map<String, Object> properties, String... topics) {
		return new TopicsBlockingEventHandler(bc, properties, topics);
	}

	private static final class TopicsBlockingEventHandler extends AbstractBlockingEventHandler {
		TopicsBlockingEventHandler(BundleContext bc, Map<String, Object> properties, String... topics) {
			super(bc, properties, Arrays.asList(topics), true, false);
		}
	}
}
