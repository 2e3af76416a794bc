/*
 * Turns server-level events into activity items that always carry the "server" tag. These cover
 * localization, KNX media connection, installation open, close and delete, server start and stop,
 * hostname, network, date and time, remote access, cyclic discovery, update and download-manager
 * events. The base class convert matches events against the static topics list, since the filter
 * map is empty, and reads the argument names listed in topicArguments. The addArgument override
 * splits a DateConfiguration value into date and time-zone arguments. getHeaderItems queries the
 * KNX media service, the first network interface and the cyclic discovery manager each time it is
 * called, to build the header rows added to each log.
 */
package com.welvera.activitylogger.core;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.services.product.CyclicDiscoveryManager;
import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.welvera.osgi.fw.activitylogger.ActivityItem;
import com.welvera.osgi.fw.activitylogger.ActivityItemProvider;
import com.welvera.knxng.network.rest.core.dto.NetworkInterfaceDTO;
import com.welvera.knxng.network.rest.core.exception.NetworkRestApiException;
import com.welvera.osgi.fw.services.datetime.DateConfiguration;
import com.welvera.osgi.fw.services.platform.HostnameEvents;
import com.welvera.knxng.network.rest.core.services.NetworkRestService;
import com.welvera.osgi.fw.update.UpdateEvent;
import com.welvera.osgi.fw.update.UpdateStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ActivityItemProvider} implementation for EASY server.
 * 
 */
@Component
@Service(ActivityItemProvider.class)
public class ServerActivityItemProviderImpl extends AbstractActivityItemProvider implements ActivityItemProvider {

	// the server version label
	private static final String SERVER_VERSION_LABEL = "server.version.label";

	/**
	 * Separate from the base class's private logger, which this class cannot reach.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Used only by getHeaderItems, for the individual address and the connection state.
	 */
	@Reference
	private KnxMediaService knxMediaService;

	@Reference
	private NetworkRestService networkRestService;

	@Reference
	private CyclicDiscoveryManager cyclicDiscoveryManager;

	// the server tag
	protected static final String TAG_SERVER = "server";

	/** The handled topics */
	private static Collection<String> topics = Arrays.asList(
		"com/welvera/knxng/services/localization/visualization/STARTED",
		"com/welvera/knxng/services/localization/visualization/STOPPED",
		"com/welvera/knxng/services/localization/UPDATED",
		"com/welvera/knxng/services/localization/ERROR",
		"com/welvera/knxng/services/localization/REFRESH",
		"com/welvera/knxng/services/localization/STARTED",
		"com/welvera/knxng/services/localization/STOPPED",
		"com/welvera/knxng/services/media/connected",
		"com/welvera/knxng/services/media/disconnected",
		"com/welvera/knxng/services/requestResponse/runningState/pause",
		"com/welvera/knxng/services/requestResponse/runningState/resume",
		"com/welvera/knxng/services/installation/InstallationEvent/CLOSING",
		"com/welvera/knxng/services/installation/InstallationEvent/CLOSED",
		"com/welvera/knxng/services/installation/InstallationEvent/CLOSE_FAILED",
		"com/welvera/knxng/services/installation/InstallationEvent/OPENING",
		"com/welvera/knxng/services/installation/InstallationEvent/OPENED",
		"com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED",
		"com/welvera/services/server/STARTED", "com/welvera/services/server/STOPPED",
		"com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED,
		"com/welvera/network/interfaces/updated",
		"com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED",
		"com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED",
		"com/welvera/osgi/fw/system/remoteAccessEvent/UPDATED",
		"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED",
		"com/welvera/services/update/UpdateEvent/" + UpdateEvent.STARTED,
		"com/welvera/services/update/UpdateEvent/" + UpdateStatus.DONE,
		"com/welvera/services/update/UpdateEvent/" + UpdateStatus.FAILED,
		"com/welvera/services/update/UpdateEvent/" + UpdateStatus.CANCELED,
		"com/welvera/knxng/services/downloadManagerEvent/UPDATED",
		InstallationManagerConstants.TOPIC_DELETED);

	/** The handled topics and their arguments */
	private static Map<String, String[]> topicArguments = new HashMap<String, String[]>();

	static {
		// Logs the new hostname carried in the event's "name" property.
		topicArguments
			.put("com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED, new String[] {
				"name" });

		// Each listed property is passed through addArgument, so only String, Long and Boolean
		// values, or a DateConfiguration, produce entries; other types are skipped.
		topicArguments.put(
			"com/welvera/network/interfaces/updated",
			new String[] { "DHCP_mode", "IP", "Gateway", "SubnetMask", "DNSServers" });

		// A DateConfiguration in "message" is logged as "date.label" and "timezone.label" instead
		// of under "message".
		topicArguments.put(
			"com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED",
			new String[] { "message" });

		topicArguments.put("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED", new String[] {
			"message", "ntpserver.state.label" });

		topicArguments.put("com/welvera/osgi/fw/system/remoteAccessEvent/UPDATED", new String[] { "remote.active.label" });

		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED", new String[] {
			"cyclic.discovery.activate" });

		// The STARTED update topic has no entry here, so its items get an empty argument map.
		topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.DONE,
			new String[] { SERVER_VERSION_LABEL });

		topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.FAILED, new String[] {
			SERVER_VERSION_LABEL });

		topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.CANCELED, new String[] {
			SERVER_VERSION_LABEL });

		topicArguments.put("com/welvera/services/server/STARTED", new String[] { SERVER_VERSION_LABEL });

		topicArguments.put("com/welvera/services/server/STOPPED", new String[] { SERVER_VERSION_LABEL });

		topicArguments.put("com/welvera/knxng/services/downloadManagerEvent/UPDATED", new String[] {
			"request.processing.mode.name" });
		
		// A Long Id is stored as its decimal string, for example 40L gives "40".
		topicArguments.put(InstallationManagerConstants.TOPIC_DELETED, new String[] {
			"Id" });
	}

	@Override
	public Collection<String> getTopics() {
		return topics;
	}

	@Override
	protected Map<String, String[]> getTopicArguments() {
		return topicArguments;
	}

	/**
	 * Add an argument to the activity item. Here we take care of
	 * {@link DateConfiguration} object which must be logged as two items.
	 * 
	 * @see com.welvera.activitylogger.core.AbstractActivityItemProvider#addArgument(java.util.Map,
	 *      java.lang.String, java.lang.Object)
	 */
	@Override
	protected void addArgument(Map<String, String> arguments, String propName, Object argValue) {
		// The DateConfiguration replaces propName entirely. Both recursive calls pass String
		// values, so they fall through to the base handling.
		if (argValue instanceof DateConfiguration) {
			DateConfiguration dateConfiguration = (DateConfiguration) argValue;
			// Formats the instant as day/month/year:hour:minute; SimpleDateFormat without an
			// explicit zone uses the JVM default time zone.
			addArgument(arguments, "date.label", new SimpleDateFormat("dd/MM/yyyy:HH:mm").format(new Date(
				dateConfiguration.getDateTime().getMillis())));
			// The zone is logged by its id string, separately from the formatted date.
			addArgument(arguments, "timezone.label", dateConfiguration.getTimeZone().getID());
		} else {
			super.addArgument(arguments, propName, argValue);
		}
	}

	@Override
	public Map<String, String> getTopicsWithFilter() {
		// Returns a new empty map on each call, so only the topics list decides whether convert
		// accepts an event.
		return new HashMap<String, String>();
	}

	@Override
	protected String getTag(Event event) {
		// The tag is the same constant whatever the event is; being non-numeric, it is never
		// removed by the installation provider's tag cleanup.
		return TAG_SERVER;
	}

	@Override
	public Collection<ActivityItem> getHeaderItems() {
		// Copies the base items, an empty list in the base class, into a new list that this method
		// can extend.
		Collection<ActivityItem> items = new ArrayList<ActivityItem>(super.getHeaderItems());

		// media connection status
		items
			.add(getHeaderItem(
				"Individual.adress.label",
				this.knxMediaService.getPhysicalAddress().toString()));

		// Logs a label key for the connection state rather than a boolean.
		items
			.add(getHeaderItem(
				"state.label",
				(this.knxMediaService.isConnected() ? "connection.state.true" : "connection.state.false")));

		// An empty collection, for example after a failed REST call, leaves out the IP and DNS
		// rows.
		Collection<NetworkInterfaceDTO> networkInterfaces = getNetworkInterfaces();
		if (!networkInterfaces.isEmpty()) {
			// Only the first interface returned by the iterator is reported.
			NetworkInterfaceDTO networkInterfaceDTO = networkInterfaces.iterator().next();
			items.add(getHeaderItem(
				"ip.detection.label",
				(networkInterfaceDTO.isIpAutoConfiguration() ? "configuration.auto" : "configuration.manual")));

			items
				.add(getHeaderItem(
					"dns.detection.label",
					(networkInterfaceDTO.isDnsAutoConfiguration() ? "configuration.auto" : "configuration.manual")));
		}

		// cyclic discovery
		items.add(getHeaderItem("cyclic.discovery",
			(this.cyclicDiscoveryManager.isCyclicDiscoveryEnabled() ? "yes.label" : "no.label")));
		// The period is in milliseconds: 300000 / 1000 / 60 gives "5 min". Integer division
		// truncates, so 90000 gives "1 min".
		items.add(getHeaderItem("cyclic.discovery.interval", getCyclicDiscoveryPeriod()));

		return items;
	}

	/**
	 * It provides the network interfaces.
	 * 
	 * @return the network interfaces.
	 */
	private Collection<NetworkInterfaceDTO> getNetworkInterfaces() {
		Collection<NetworkInterfaceDTO> networkInterfaces;
		// A NetworkRestApiException becomes an empty list, so the other header rows are still
		// built.
		try {
			networkInterfaces = this.networkRestService.getNetworkInterfaces();
		} catch (NetworkRestApiException e) {
			logger.error("error while getting network interfaces", e);
			networkInterfaces = new ArrayList<NetworkInterfaceDTO>();
		}
		return networkInterfaces;
	}

	/**
	 * It provides an activity item fitted for the report header.
	 * 
	 * @param topic
	 *            the topic to use as label.
	 * @param value
	 *            the value to logging.
	 * 
	 * @return the built activity item.
	 */
	private ActivityItem getHeaderItem(String topic, String value) {
		// The given topic becomes the item's label and value is the only entry of its argument
		// map.
		Map<String, String> args = new HashMap<String, String>();
		args.put("", value);
		return new ActivityItem(topic, args);
	}

	/**
	 * @return cyclic discovery period in minutes.
	 */
	private String getCyclicDiscoveryPeriod() {
		StringBuilder builder = new StringBuilder();
		builder.append(
			String.valueOf(this.cyclicDiscoveryManager.getCyclicDiscoveryPeriod().longValue() / 1000 / 60)).append(
			" min");
		return builder.toString();
	}

	protected void doHandleEvent(Event event) {
		logger.error("event handling not implemented");
	}

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	/**
	 * Clears the field only when the departing service is the bound one, so a late unbind of an
	 * older instance keeps a newer binding.
	 */
	protected void unbindKnxMediaService(KnxMediaService service) {
		if (this.knxMediaService == service) {
			this.knxMediaService = null;
		}
	}

	protected void bindNetworkRestService(NetworkRestService networkRestService) {
		this.networkRestService = networkRestService;
	}

	/**
	 * Same identity check as unbindKnxMediaService.
	 */
	protected void unbindNetworkRestService(NetworkRestService service) {
		if (this.networkRestService == service) {
			this.networkRestService = null;
		}
	}

	protected void bindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
		this.cyclicDiscoveryManager = cyclicDiscoveryManager;
	}

	/**
	 * Same identity check as unbindKnxMediaService.
	 */
	protected void unbindCyclicDiscoveryManager(CyclicDiscoveryManager manager) {
		if (this.cyclicDiscoveryManager == manager) {
			this.cyclicDiscoveryManager = null;
		}
	}
}
