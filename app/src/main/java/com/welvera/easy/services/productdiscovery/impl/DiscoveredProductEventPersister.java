package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the bus frames received during a discovery into discovered products and keeps them in the
 * config tree, under the configurable of the serial number discovery: one child node per
 * discovery, named after the discovery date (ISO date-time), holding one child node per serial
 * number found (its hexadecimal string).
 * <p>
 * treatEvent runs on the event thread and only queues the product; the consumer thread calls
 * persist, which stores it and posts the NEWDISCOVEREDPRODUCT event.
 */
public class DiscoveredProductEventPersister {

	/** filter key: a list of two DateTime, the first and last discovery dates to keep (inclusive) */
	public static final String DATE_FILTER = "productDiscovery.date";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTime();

	private final ConfigTreeAdmin cta;

	private final EventAdmin eventAdmin;

	private final BlockingQueue<DiscoveredProduct> blockingQueue;

	/** media of the products queued and not yet persisted */
	private final Map<DiscoveredProduct, MediaType> pendingMedias = new ConcurrentHashMap<DiscoveredProduct, MediaType>();

	public DiscoveredProductEventPersister(ConfigTreeAdmin cta, EventAdmin eventAdmin,
			BlockingQueue<DiscoveredProduct> blockingQueue) {
		this.cta = cta;
		this.eventAdmin = eventAdmin;
		this.blockingQueue = blockingQueue;
	}

	/**
	 * Asks the profile for the serial number the frame answers with and queues the product found.
	 * 
	 * @param profileDiscovery the profile being discovered
	 * @param frame the received frame
	 * @param discoveryDate the date of the discovery running
	 * @throws InterruptedException when interrupted while waiting for room in the queue
	 */
	public void treatEvent(ProfileDiscovery profileDiscovery, cEMI frame, DateTime discoveryDate)
			throws InterruptedException {
		SerialNumber serialNumber = profileDiscovery.treatKnxEvent(frame);
		if (serialNumber == null) {
			return;
		}
		DiscoveredProduct discoveredProduct = new DiscoveredProduct(serialNumber, discoveryDate);
		if (profileDiscovery.getMediaType() != null) {
			pendingMedias.put(discoveredProduct, profileDiscovery.getMediaType());
		}
		blockingQueue.put(discoveredProduct);
	}

	/**
	 * Stores the product under its discovery date and posts the NEWDISCOVEREDPRODUCT event. A
	 * product already stored for that discovery is not stored nor announced again.
	 */
	public synchronized void persist(DiscoveredProduct discoveredProduct) {
		MediaType mediaType = pendingMedias.remove(discoveredProduct);
		ConfigNode root = getRootNode(true);
		if (root == null || discoveredProduct.getSerialNumber() == null) {
			logger.error("The discovered product {} could not be stored.", discoveredProduct.getSerialNumber());
			return;
		}
		String dateName = dateFormatter.print(discoveredProduct.getDiscoveredDate());
		ConfigNode dateNode = root.getChild(dateName);
		if (dateNode == null) {
			dateNode = root.addChild(dateName);
		}
		String serialName = discoveredProduct.getSerialNumber().toString();
		if (dateNode.getChild(serialName) != null) {
			return;
		}
		dateNode.addChild(serialName);
		logger.info("Product {} discovered.", serialName);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(), serialName);
		if (mediaType != null) {
			params.put(DiscoveryConstants.MEDIA_LABEL.getValue(), mediaType.toString());
		}
		eventAdmin.postEvent(new Event(DiscoveryConstants.TOPIC_PREFIX.getValue()
				+ DiscoveryConstants.NEWDISCOVEREDPRODUCT.getValue(), params));
	}

	/**
	 * @param filter null for every product, or DATE_FILTER with the range of discovery dates
	 * @return the products stored whose discovery date is in the filter's range
	 */
	public synchronized Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(Map<String, Object> filter) {
		List<DiscoveredProduct> discoveredProducts = new ArrayList<DiscoveredProduct>();
		for (ConfigNode dateNode : getMatchingDateNodes(filter)) {
			DateTime date = dateFormatter.parseDateTime(dateNode.getName());
			if (dateNode.children() == null) {
				continue;
			}
			for (Object child : dateNode.children()) {
				String serialName = ((ConfigNode) child).getName();
				try {
					discoveredProducts.add(new DiscoveredProduct(new SerialNumber(serialName), date));
				} catch (RuntimeException e) {
					logger.error("The stored serial number {} is not valid.", serialName, e);
				}
			}
		}
		return discoveredProducts;
	}

	/**
	 * Removes the discoveries whose date is in the filter's range, every discovery with a null
	 * filter.
	 */
	public synchronized void clearDiscoveredproducts(Map<String, Object> filter) {
		ConfigNode root = getRootNode(false);
		if (root == null) {
			return;
		}
		for (ConfigNode dateNode : getMatchingDateNodes(filter)) {
			root.removeChild(dateNode.getName());
		}
	}

	/**
	 * Forgets the products received and not yet stored.
	 */
	public void cleanPersistence() {
		blockingQueue.clear();
		pendingMedias.clear();
	}

	private List<ConfigNode> getMatchingDateNodes(Map<String, Object> filter) {
		List<ConfigNode> dateNodes = new ArrayList<ConfigNode>();
		ConfigNode root = getRootNode(false);
		if (root == null || root.children() == null) {
			return dateNodes;
		}
		DateTime from = null;
		DateTime to = null;
		if (filter != null && filter.get(DATE_FILTER) instanceof List) {
			List<?> dates = (List<?>) filter.get(DATE_FILTER);
			from = dates.size() > 0 ? (DateTime) dates.get(0) : null;
			to = dates.size() > 1 ? (DateTime) dates.get(1) : null;
		}
		for (Object child : root.children()) {
			ConfigNode dateNode = (ConfigNode) child;
			DateTime date;
			try {
				date = dateFormatter.parseDateTime(dateNode.getName());
			} catch (IllegalArgumentException e) {
				logger.error("The discovery node {} is not named after a date.", dateNode.getName());
				continue;
			}
			if ((from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))) {
				dateNodes.add(dateNode);
			}
		}
		return dateNodes;
	}

	private ConfigNode getRootNode(boolean create) {
		Configurable configurable = cta.getConfigurable(SerialNumberDiscoveryConfigurable.TYPE);
		if (configurable == null) {
			return null;
		}
		ConfigNode root = configurable.getConfig();
		if (root == null && create) {
			root = cta.createConfig(SerialNumberDiscoveryConfigurable.TYPE);
		}
		return root;
	}
}
