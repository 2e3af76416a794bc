/*
 * Turns product, coupler, export and save-installation events into activity items tagged with the
 * current installation id, or with "server" when no installation is current, and removes logged
 * items of installations that no longer exist. The static tables topics, topicArguments and
 * topicsWithFilter feed the base class convert: a topic is accepted when it is in topics or is a
 * key of topicsWithFilter, and the argument names listed for it are read from the event
 * properties. On activation the component first deletes the numeric tags that match no persisted
 * installation, then registers itself as an EventHandler for the installation-deleted topic.
 * doHandleEvent deletes the tag named by an event's Id property, and deactivate removes that
 * registration.
 */
package com.welvera.activitylogger.core;

import com.welvera.easy.services.reportgenerator.pdf.impl.TXA100PdfReportGeneratorImpl;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.welvera.osgi.fw.activitylogger.ActivityItemProvider;
import com.welvera.osgi.fw.activitylogger.ActivityLoggerAdmin;
import com.welvera.osgi.fw.persistence.service.PersistenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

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

/**
 * A {@link ActivityItemProvider} implementation for EASY installation.
 * 
 */
@Component
@Service(ActivityItemProvider.class)
public class InstallationActivityItemProviderImpl extends AbstractActivityItemProvider implements
	ActivityItemProvider {

	/**
	 * Supplies the current installation id that getTag turns into the item tag.
	 */
	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private PersistenceService persistenceService;

	@Reference
	private ActivityLoggerAdmin activityLoggerAdmin;

	
	/**
	 * Registration handle kept from activate to deactivate; it stays null if activate never
	 * reached the registration step.
	 */
	private ServiceRegistration registerService;

	@Activate
	protected void activate(BundleContext bc) {
		// Cleaning runs before the handler registration, and it relies on activityLoggerAdmin and
		// persistenceService already being bound.
		cleanProviderTags();
		registerToInstallationDeletion(bc);
	}

	private void registerToInstallationDeletion(BundleContext bc) {
		// registerService takes a Dictionary; the EVENT_TOPIC entry limits the events this handler
		// registration receives to the installation-deleted topic.
		Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		dict.put(EventConstants.EVENT_TOPIC, InstallationManagerConstants.TOPIC_DELETED);
		// Registers this same object a second time, as an EventHandler, beside the
		// ActivityItemProvider service declared by the annotations.
		registerService = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	@Deactivate
	protected void deactivate() {
		// Guards against a deactivate call when activate did not get as far as the registration.
		if (registerService != null) {
			registerService.unregister();
		}
	}

	private void cleanProviderTags() {
		// the provider logging tags are installations id
		Collection<String> tagsInDatabase = activityLoggerAdmin.getTags();

		// Installation entity keys are compared as strings with the logged tags.
		Set<String> existingInstallations = persistenceService.getAllEntities("Installations").keySet();
		// Drops every tag that still matches a persisted installation. For example, tags {"12",
		// "server", "40"} with installations {"12"} leave "server" and "40".
		tagsInDatabase.removeAll(existingInstallations);

		// Only numeric leftovers are deleted. In the example above, "server" is kept and only "40"
		// is removed.
		Collection<String> tagsToDelete = new ArrayList<String>();
		for (String tag : tagsInDatabase) {
			if (isProviderTag(tag)) {
				tagsToDelete.add(tag);
			}
		}

		// delete is called even when the list is empty.
		activityLoggerAdmin.delete(tagsToDelete);
	}

	/**
	 * A tag counts as an installation tag when Long.parseLong accepts it, so "007" qualifies while
	 * "server" and numbers beyond the long range do not.
	 */
	private boolean isProviderTag(String tag) {
		boolean isProviderTag = false;
		try {
			Long.parseLong(tag);
			isProviderTag = true;
		} catch (NumberFormatException e) {
			isProviderTag = false;
		}
		return isProviderTag;
	}

	/** The handled topics */
	private static Collection<String> topics = Arrays
		.asList(
			"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED",
			"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED",
			"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED",
			"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED",
			"com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED",
			"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED",
			"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED",
			"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED",
			"com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED",
			"com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED",
			"com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED",
			"com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED",
			"com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED",
			"com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/STARTED",
			"com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED",
			"com/welvera/knxng/services/product/ProductEvent/ADDED",
			"com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
			"com/welvera/knxng/services/product/ProductEvent/DOWNLOAD",
			"com/welvera/knxng/services/product/ProductEvent/REMOVED",
			"com/welvera/knxng/services/product/ProductEvent/RESET",
			"com/welvera/knxng/services/product/ProductEvent/RESTARTED",
			"com/welvera/knxng/services/product/ProductEvent/REPLACE",
			"com/welvera/knxng/services/product/ProductEvent/DUPLICATE",
			"com/welvera/knxng/services/coupler/FOUND",
			"com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED",
			"com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED",
			"resetFactoryCouplerDone",
			"resetFactoryCouplerFail",
			"couplerStatus",
			"com/welvera/services/export/ExportEvent/" + ExportStatus.RUNNING,
			"com/welvera/services/export/ExportEvent/" + ExportStatus.FAILED,
			"com/welvera/services/export/ExportEvent/" + ExportStatus.DONE,
			"com/welvera/saveinstallation/http/started",
			"com/welvera/saveinstallation/http/finished",
			"com/welvera/saveinstallation/usb/started",
			"com/welvera/saveinstallation/usb/finished");

	/** The handled topics and their arguments */
	private static Map<String, String[]> topicArguments = new HashMap<String, String[]>();

	// the common arguments for ADDED, BLACKLISTED, DOWNLOAD, REMOVED, RESET,
	// RESTARTED topics.
	private static final String[] PRODUCT_ARGS = { "product.name", "product.serialNumber" };

	// the common arguments for REPLACE, DUPLICATE topics.
	private static final String[] PRODUCTS_ARGS = { "product.name.source",
		"product.serialnumber.source", "product.name.target",
		"product.serialnumber.target" };

	static {
		// The six single-product topics share one array, so changing PRODUCT_ARGS changes all six.
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/ADDED", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/REMOVED", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/RESET", PRODUCT_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/RESTARTED", PRODUCT_ARGS);
		// Replace and duplicate events carry a source product and a target product, so both
		// name/serial pairs are logged.
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/REPLACE", PRODUCTS_ARGS);
		topicArguments.put("com/welvera/knxng/services/product/ProductEvent/DUPLICATE", PRODUCTS_ARGS);
		// Topics without "/" are their own lowercased key in the base getKey, so this one gives
		// "couplerstatus".
		topicArguments.put("couplerStatus", new String[] { "coupler.status.string" });
		// These keys are built from the same ExportStatus constants as the topics list, and they
		// must stay equal strings because both tables are looked up with exact topic strings.
		topicArguments
			.put(
				"com/welvera/services/export/ExportEvent/" + ExportStatus.RUNNING,
				new String[] { "ExportModeName" });
		topicArguments
			.put(
				"com/welvera/services/export/ExportEvent/" + ExportStatus.FAILED,
				new String[] { "ExportModeName" });
		topicArguments
			.put("com/welvera/services/export/ExportEvent/" + ExportStatus.DONE,
				new String[] { "ExportModeName" });
		// This topic is not in topics; convert accepts it only because it is a key of
		// topicsWithFilter.
		topicArguments.put("com/welvera/osgi/fw/services/reportgenerator/event", new String[] { "state" });
	}

	/** the topic with filter */
	private static Map<String, String> topicsWithFilter;

	static {
		topicsWithFilter = new HashMap<String, String>();
		// The base convert checks only the keys of this map; the filter text keyed on the step
		// property is returned by getTopicsWithFilter.
		topicsWithFilter.put(
			"com/welvera/osgi/fw/services/reportgenerator/event",
			"(step=" + TXA100PdfReportGeneratorImpl.class.toString() + ")");
	}

	@Override
	public Collection<String> getTopics() {
		return topics;
	}

	@Override
	protected Map<String, String[]> getTopicArguments() {
		return topicArguments;
	}

	@Override
	public Map<String, String> getTopicsWithFilter() {
		return topicsWithFilter;
	}

	@Override
	protected String getTag(Event event) {
		// Tags are installation ids as strings, which are exactly the numeric tags that
		// cleanProviderTags later checks against the persisted installations.
		return (installationManagerAdmin.getCurrentInstallationId() != null) ? String.valueOf(installationManagerAdmin
			.getCurrentInstallationId()) : "server";
	}

	protected void doHandleEvent(Event event) {
		// Deletes the items logged under the deleted installation's id, which is the tag getTag
		// produced while that installation was current.
		activityLoggerAdmin.delete(Arrays.asList(String.valueOf(event.getProperty("Id"))));
	}

	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin admin) {
		// Clears the field only when the departing service is the bound one, so a late unbind of
		// an older instance leaves a newer binding intact.
		if (this.installationManagerAdmin == admin) {
			this.installationManagerAdmin = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * Same identity check as the other unbind methods.
	 */
	protected void unbindPersistenceService(PersistenceService service) {
		if (this.persistenceService == service) {
			this.persistenceService = null;
		}
	}

	protected void bindActivityLoggerAdmin(ActivityLoggerAdmin activityLoggerAdmin) {
		this.activityLoggerAdmin = activityLoggerAdmin;
	}

	/**
	 * Same identity check as the other unbind methods.
	 */
	protected void unbindActivityLoggerAdmin(ActivityLoggerAdmin admin) {
		if (this.activityLoggerAdmin == admin) {
			this.activityLoggerAdmin = null;
		}
	}
}
