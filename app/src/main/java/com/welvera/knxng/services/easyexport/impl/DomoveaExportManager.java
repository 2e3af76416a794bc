/*
 * Exposes an OSGi export service that builds an export of the current installation with one of
 * three exporters chosen by mode (file, server or USB key), keeps the outcome as a persisted
 * configuration entity, and reports progress through EventAdmin events. activate must run first:
 * it reads the component properties, creates the configuration store, registers this object as an
 * event handler for channel and topology topics, and fills the exporter map that export, clean and
 * clearData use. export checks and sets the shared status under exportLock, so a call made while
 * another export is RUNNING returns a FAILED result instead of starting. Channel or topology
 * events mark the stored entity as needing a new export, while getReport and getExportFile read
 * that same stored entity back.
 */
package com.welvera.knxng.services.easyexport.impl;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.easyexport.domovea.AbstractExporter;
import com.welvera.knxng.easyexport.domovea.ConfigurationEntity;
import com.welvera.knxng.easyexport.domovea.DomoveaExportConfiguration;
import com.welvera.knxng.easyexport.domovea.DomoveaExportReport;
import com.welvera.knxng.easyexport.domovea.DomoveaExportResult;
import com.welvera.knxng.easyexport.domovea.DomoveaServerExporter;
import com.welvera.knxng.easyexport.domovea.ExportMode;
import com.welvera.knxng.easyexport.domovea.FileExporter;
import com.welvera.knxng.easyexport.domovea.UsbKeyExporter;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportManager;
import com.welvera.knxng.services.easyexport.ExportReport;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate=true makes SCR activate the component as soon as its references are satisfied;
 * propertyPrivate hides appname and version from metatype configuration, and readParameters never
 * reads those two keys.
 */
@Component(immediate = true, metatype = true, label = "Domovea Export Service")
@Service
@Properties({
	// The fileextension, maxdevices and maxgroups defaults match the field initializers, so the
	// fields hold the same values whether or not a key reaches readParameters.
	@Property(label = "appname", description = "The name of the targeted software.", name = "appname", value = "Domovea", propertyPrivate = true),
	@Property(label = "version", description = "The export version number.", name = "version", value = "1.0.0.0", propertyPrivate = true),
	@Property(label = "fileextension", description = "The extension to use in case of an file export.", name = "fileextension", value = ".ezt"),
	@Property(label = "maxdevices", description = "The maximum number of devices an export can create.", name = "maxdevices", intValue = 500),
	@Property(label = "maxgroups", description = "The maximum number of groups an export can create.", name = "maxgroups", intValue = 100),
	@Property(label = "addressvalidator", description = "The regular expression used to check if a group address is a domovea group address.", name = "addressvalidator", value = "5120;12287:13312;16383"),
})

/**
 * This class is the base EasyExport Controller service.
 */
public class DomoveaExportManager extends AbstractAsyncEventHandler implements ExportManager {

	Logger logger = LoggerFactory.getLogger(getClass());

	// Each reference is injected by SCR through the bind methods at the end of the class; an
	// unbind clears the field only if it still holds that same instance.
	@Reference
	EventAdmin eventAdmin;

	@Reference
	CatalogService catalogService;

	@Reference
	ProductDAO productDAO;

	@Reference
	ChannelDAO channelDao;

	@Reference
	LocationsService locationsService;

	@Reference
	InstallationManagerAdmin installationManager;

	@Reference
	TranslationManager translationManager;

	@Reference
	private PersistenceService persistenceService;

	// Only the USB exporter receives this peripheral.
	@Reference
	MassStoragePeripheral massStoragePeripheral;

	@Reference
	KnxCouplerService knxCouplerService;
	
	@Reference
	private PlatformManager platformManager;
	
	/** To keep the EventHandler service registration */
	private ServiceRegistration eventHandlerSR;

	// Any event on one of these topics makes doHandleEvent mark the stored export as requiring a
	// new run; the event content itself is never read.
	private static final String[] TOPICS_TO_SUBSCRIBE = new String[] {
    		"com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
    		"com/welvera/knxng/services/channel/ChannelEvent/ADDED",
    		"com/welvera/knxng/services/channel/ChannelEvent/REMOVED",
    		"com/welvera/osgi/fw/services/topology/UPDATED"
    };

	// Overwritten by readParameters when the matching key is present; values are read at export
	// time, so a modified configuration affects later exports.
	private String fileExtension = ".ezt";
	private int maxDevices = 500;
	private int maxGroups = 100;
	// Maps each range minimum to its maximum; a repeated minimum replaces the earlier maximum. The
	// same map instance is cleared and refilled on reconfiguration and is handed to every exporter
	// call.
	private Map<Integer, Integer> groupAddressRanges = new HashMap<Integer, Integer>();
	// Created in activate and set to null in deactivate; export, clean, clearData, getReport,
	// getExportFile and doHandleEvent all dereference it.
	private DomoveaExportConfiguration domoveaExportConfiguration;
	private Map<ExportMode, AbstractExporter> exporters;
	// volatile so status writes made outside exportLock (later in export, and in clean) are seen
	// by other threads; only the RUNNING check-and-set runs under the lock.
	private volatile ExportStatus currentExportStatus = ExportStatus.IDLE;
	private final Object exportLock = new Object();

    /** OSGi component cycle Activation method */
    @Activate
    protected void activate(ComponentContext ctxt, Map<String, Object> map){
        logger.debug("DomoveaExportManager: the component has been activated");

        // Properties are read before the exporters are built, since those exporters are later
        // called with maxDevices, maxGroups and the range map.
        readParameters(map);

        domoveaExportConfiguration = new DomoveaExportConfiguration(persistenceService);
        // The handler is registered before the exporter map exists; this order holds because
        // doHandleEvent touches only domoveaExportConfiguration, which is already set here.
        registerEventHandlerService(ctxt.getBundleContext());

        //Retrieve the Domovea catalog to be able to use the Domovea usage code.
        URL domoveaCatalogUrl = ctxt.getBundleContext().getBundle().getResource("mapping/MappingCatalog.xml");

        //Create all the different exporters.
        exporters = new HashMap<ExportMode, AbstractExporter>();

        // Every exporter gets the same collaborators and the catalog URL; Bundle.getResource
        // returns null when the resource is absent, and that null is passed on unchanged.
        FileExporter fileExporter = new FileExporter(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService, domoveaCatalogUrl);
        fileExporter.setPlatformManager(platformManager);
        exporters.put(ExportMode.FILE, fileExporter);

        DomoveaServerExporter domoveaServerExporter = new DomoveaServerExporter(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService, domoveaCatalogUrl);
        domoveaServerExporter.setPlatformManager(platformManager);
        exporters.put(ExportMode.DOMOVEASERVER, domoveaServerExporter);

        UsbKeyExporter usbKeyExporter = new UsbKeyExporter(catalogService, productDAO, channelDao, locationsService, translationManager, knxCouplerService, domoveaCatalogUrl);
        usbKeyExporter.setMassStoragePeripheral(massStoragePeripheral);
        usbKeyExporter.setPlatformManager(platformManager);
        exporters.put(ExportMode.USB, usbKeyExporter);
    }

    /** OSGi component cycle Modified method */
    @Modified
    protected void modified(Map<String, Object> map){
        logger.debug("DomoveaExportManager: the component configuration has been updated");
        // Keys absent from the new map keep their previous values, including the group address
        // ranges, which are cleared only when addressvalidator is present.
        readParameters(map);
    }

    /** OSGi component cycle Deactivation method */
    @Deactivate
    protected void deactivate(){
        // The handler is unregistered first so no channel or topology event reaches doHandleEvent
        // after the configuration store is set to null below.
        logger.debug("DomoveaExportManager: the component has been deactivated");
        unregisterEventHandlerService();
        // The null check lets deactivate run even when activate did not finish building the map.
        if(exporters != null){
        	exporters.clear();
        	exporters = null;
        }
        domoveaExportConfiguration = null;
    }

	/** Read all the parameters contained inside a map */
	private void readParameters(Map<String, Object> map) {
		logger.debug("DomoveaExportManager: read component properties.");
		// A null map leaves every current value in place.
		if (map != null) {

			if (map.containsKey("fileextension"))
				fileExtension = (String) map.get("fileextension");

			// A value that is not an Integer fails the cast with a ClassCastException.
			if (map.containsKey("maxdevices"))
				maxDevices = (Integer) map.get("maxdevices");

			if (map.containsKey("maxgroups"))
				maxGroups = (Integer) map.get("maxgroups");

			if (map.containsKey("addressvalidator"))
				readGroupAddressRanges((String) map.get("addressvalidator"));
		}

		logger.debug("DomoveaExportManager: Component properties: fileExtension:{}, maxDevice:{}, maxGroups:{}", fileExtension, String.valueOf(maxDevices), String.valueOf(maxGroups));
	}

	//Read the group address ranges inside a string representation like
	//5120;12287:13312;16383
	//The ranges are separated by a ':'. The min and max of each range
	//are separated by a ';'.
	private void readGroupAddressRanges(String addressRange) {
		// Cleared first, so a null or entirely malformed string leaves no ranges at all.
		groupAddressRanges.clear();
		if(addressRange == null)
			return;

		// Example: "5120;12287:13312;16383" splits into "5120;12287" and "13312;16383", giving the
		// map {5120=12287, 13312=16383}; a segment without exactly two parts, such as "5120" or
		// "1;2;3", is skipped silently.
		String[] ranges = addressRange.split(":");
		for(String range : ranges)
		{
			String[] keyValue = range.split(";");
			if(keyValue.length == 2)
				try{
					// Both numbers are parsed before put runs, so a segment whose second number is
					// invalid adds nothing; the error is logged and the remaining segments are
					// still read.
					groupAddressRanges.put(Integer.parseInt(keyValue[0]), Integer.parseInt(keyValue[1]));
					logger.debug("DomoveaExportManager: group address range min:{} max:{}.", keyValue[0], keyValue[1]);
				}
				catch(NumberFormatException e){
					logger.error("DomoveaExportManager: An error occured while trying to get group address ranges.",e);
				}
		}
	}

	//This method registers the EventHandler services and
	//subscribe to it.
    private void registerEventHandlerService(BundleContext bc){
    	Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
        // EventAdmin takes EVENT_TOPIC as a String array, so a single registration subscribes to
        // all four topics.
        dict.put(EventConstants.EVENT_TOPIC, TOPICS_TO_SUBSCRIBE);
        eventHandlerSR = bc.registerService(EventHandler.class.getName(), this, dict);
    }

    //This method unregister the EventHandler service.
    private void unregisterEventHandlerService(){
    	// The null check makes a repeated call, or a call after registration never happened, do
    	// nothing.
    	if(eventHandlerSR != null){
    		eventHandlerSR.unregister();
    		eventHandlerSR = null;
    	}
    }

	@Override
	public ExportResult export(Map<String, String> parameters) throws EasyExportException {
		logger.debug("DomoveaExportManager: export requested.");
		ConfigurationEntity configurationEntity = null;
		ExportResult exportResult = null;
		AbstractExporter exporter = null;
		DateTime lastExportStartDate = null;
		// FILE is the mode used when parameters carry no ExportMode, and it is also the mode
		// reported in the early FAILED result.
		ExportMode exportMode = ExportMode.FILE;

		Installation installation = installationManager.getCurrentInstallation();
		ExportStatus previousStatus = null;
		//If there is no installation or if another export is running.
		// RUNNING is set here, before the mode is read, so the status event below reports RUNNING.
		synchronized(exportLock){
			// With no installation or an export in progress, the method returns a FAILED result
			// with a null date without throwing, sending an event or changing the status.
			if(installation == null || currentExportStatus == ExportStatus.RUNNING){
				logger.debug("DomoveaExportManager: An export is already running.");
				exportResult = new DomoveaExportResult(lastExportStartDate, ExportStatus.FAILED, exportMode);
				return exportResult;
			}
			// The previous status is kept so the paths that never run an exporter can put it back.
			previousStatus = currentExportStatus;
			currentExportStatus = ExportStatus.RUNNING;
		}

		// fileName stays null when the installation name is null or empty; then no FileName is put
		// into parameters and the result carries a null file name.
		String fileName = null;
		//Set a file name according to the installation
		if(installation.getName() != null && !installation.getName().isEmpty()){
			// For example, an installation named "Home" with the default extension gives
			// "Home.ezt"; the caller's map is written so the exporter sees FileName too.
			fileName = installation.getName() + fileExtension;
			if(parameters != null)
				parameters.put("FileName", fileName);
		}

		//Get the export start date.
		lastExportStartDate = DateTime.now();

		//Get the required export mode.
		try{
			if(parameters != null){
				String requestMode = null;
				if((requestMode = parameters.get("ExportMode")) != null){
					// A value such as "1" is parsed to 1 and mapped by getEnum; a non-numeric
					// value throws NumberFormatException, which the catch below handles by
					// restoring the status before rethrowing.
					exportMode = ExportMode.getEnum(Integer.parseInt(requestMode));
					logger.debug("DomoveaExportManager: export mode:{}.", exportMode.getIntValue());
				}
			}
		}
		catch(RuntimeException e){
			currentExportStatus = previousStatus;
			throw e;
		}
		// Posts the start date with error NONE on the topic ending in RUNNING.
		sendStatusEvent(lastExportStartDate, currentExportStatus, ExportError.NONE, exportMode);
		
		logger.debug("DomoveaExportManager: The export mode requested is {}, and the installation id is:{}.", exportMode.toString(),installation.getId().toString());
		// When no exporter is registered for the requested mode, the method returns null, the
		// status goes back to the previous one, and no configuration is saved nor closing event sent.
		if(exporters.containsKey(exportMode))
		{
			exporter = exporters.get(exportMode);
			try{
				// The exporter receives the device and group limits and the shared range map along
				// with the caller's parameters.
				exportResult = exporter.export(installation.getId(), maxDevices, maxGroups, groupAddressRanges, parameters);
				((DomoveaExportResult)exportResult).setFileName(fileName);
				// DONE is set before the finally block because saveConfigurationAndFireEvent
				// reports currentExportStatus, so the closing event carries DONE or FAILED.
				currentExportStatus = ExportStatus.DONE;

				//Prepare a configuration entity with all export details.
				configurationEntity = new ConfigurationEntity(lastExportStartDate,
						ExportStatus.DONE, ExportError.NONE, false, exporter.getNbGeneratedDevices(),
						exporter.getNbGeneratedGroups(), exporter.getNbIgnoredChannels(),
						exporter.getLastExportFile(), installation.getId(), exportMode, fileName);
				logger.debug("DomoveaExportManager: The export was successfully done.");

			}
			catch(RuntimeException|EasyExportException e){
				logger.error("DomoveaExportManager: An error occured while trying to export data.",e);
				currentExportStatus = ExportStatus.FAILED;
				// A failed run stores zero counts, an empty export file and exportRequired=true;
				// the finally block then saves it and posts FAILED before the exception leaves the
				// method.
				configurationEntity = new ConfigurationEntity(lastExportStartDate,
						currentExportStatus, ExportError.UNKNOWNERROR, true, 0,
						0, 0, new byte[0], installation.getId(), exportMode, fileName);
				// The multi-catch rethrow compiles because EasyExportException is declared and
				// RuntimeException is unchecked.
				throw e;
			}
			finally{
				//Save this configuration.
				saveConfigurationAndFireEvent(configurationEntity, exportMode);
			}
		}
		else
			currentExportStatus = previousStatus;


		return exportResult;
	}

	//Sends a status event with the current export status and
	//saves the configuration.
	private void saveConfigurationAndFireEvent(ConfigurationEntity configurationEntity, ExportMode exportMode){
		// A null entity, which can only come from the unknown-mode path, stores nothing and sends
		// no event.
		if(configurationEntity == null)
			return;

		//Send status event
		sendStatusEvent(configurationEntity.getDateTime(), currentExportStatus, configurationEntity.getError(), exportMode);
		//Save the configuration.
		domoveaExportConfiguration.storeConfiguration(configurationEntity);
	}

	// Clears every exporter and the stored configuration, forces the status to IDLE and sends
	// RESET with sendEvent, which in EventAdmin delivers synchronously, unlike the postEvent used
	// for status events.
	@Override
	public void clean(){

		//Clear all the exporters
		for(AbstractExporter abstractExpoter : exporters.values())
			abstractExpoter.clear();

		//Clear the configuration.
		domoveaExportConfiguration.clear();
		currentExportStatus = ExportStatus.IDLE;
		eventAdmin.sendEvent(new Event("com/welvera/services/export/ExportEvent/RESET", new HashMap<String, Object>()));
	}

	// Returns null when no configuration has been stored yet, otherwise a report built from the
	// last stored entity.
	@Override
	public ExportReport getReport() {
		logger.debug("DomoveaExportManager: Get Report");
		DomoveaExportReport report = null;
		ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
		if(configurationEntity != null)
			report = new DomoveaExportReport(configurationEntity.getDateTime(), configurationEntity.getStatus(),
					configurationEntity.getNbGeneratedDevices(), configurationEntity.getNbGeneratedGroups(), configurationEntity.getError(),
					configurationEntity.isExportRequired(), configurationEntity.getExportMode(), configurationEntity.getFileName());

		return report;
	}

	// Returns an empty array when nothing is stored; after a failed export the stored file is also
	// an empty array.
	@Override
	public byte[] getExportFile() {
		byte[] res = null;
		logger.debug("DomoveaExportManager: Get Export File");

		ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
		if(configurationEntity != null){
			res = configurationEntity.getExportFile();
		}
		else res = new byte[0];

		return res;
	}

	// Only non-null arguments become event properties; the topic suffix is the status name, so
	// DONE posts to .../ExportEvent/DONE, and a null status posts nothing at all.
	private void sendStatusEvent(DateTime dateTime, ExportStatus status,  ExportError error, ExportMode exportMode){

		logger.debug("DomoveaExportManager: Send status event");
		Map<String, Object> properties = new HashMap<String, Object>();
		if(dateTime != null)
		{
			logger.debug("DomoveaExportManager: dateTime:{}", DateTimeMapper.asString(dateTime));
			properties.put("Date", DateTimeMapper.asString(dateTime));
		}
		if(status != null)
		{
			logger.debug("DomoveaExportManager: status:{}", status.getIntValue());
			properties.put("Status", status.getIntValue());
		}
		if(error != null)
		{
			logger.debug("DomoveaExportManager: error:{}", error.getIntValue());
			properties.put("Error", error.getIntValue());
		}
		if(exportMode != null)
		{
			logger.debug("DomoveaExportManager: exportMode:{}", exportMode.getIntValue());
			properties.put("ExportMode", exportMode.getIntValue());
			// ExportModeName carries the mode's translation key, not a translated text.
			properties.put("ExportModeName", exportMode.getTranslationKey());
		}

		if(status != null)
			eventAdmin.postEvent(new Event("com/welvera/services/export/ExportEvent/" + status.toString(), properties));

	}

	//The OSGi EventHandler service will trigger this method
	//each time a bundle will post an event concerning the TOPICS listed in
    //The TOPICS_TO_SUBSCRIBE array.
	public void doHandleEvent(Event event) {

		logger.debug("DomoveaExportManager: HandleEvent");
		// Only the first event after an export flips exportRequired and sends EXPORTREQUIRED;
		// later events do nothing until a successful export stores an entity with the flag false.
		// With nothing stored, events are ignored.
		ConfigurationEntity configurationEntity = domoveaExportConfiguration.getConfiguration();
		//If there is a configuration and no EXPORTREQUIRED state
		if(configurationEntity != null && !configurationEntity.isExportRequired())
		{
			configurationEntity.setExportRequired(true);
			domoveaExportConfiguration.storeConfiguration(configurationEntity);
			eventAdmin.sendEvent(new Event("com/welvera/services/export/ExportEvent/EXPORTREQUIRED", new HashMap<String, Object>()));
		}

	}

	// Does the same clearing as clean, but leaves currentExportStatus unchanged and sends no RESET
	// event.
	@Override
	public void clearData() {
		logger.debug("DomoveaExportInstallationSwitcher: ClearData");

		for(AbstractExporter abstractExpoter : exporters.values())
			abstractExpoter.clear();

		domoveaExportConfiguration.clear();
	}

    // The unbind methods compare by identity, so unbinding an old instance after a new one is
    // bound keeps the new one.
    protected void bindEventAdmin(EventAdmin eventAdmin) { this.eventAdmin = eventAdmin; }
    protected void unbindEventAdmin(EventAdmin admin) {if (eventAdmin == admin) { eventAdmin = null;}}

    protected void bindCatalogService(CatalogService catalogService) { this.catalogService = catalogService; }
    protected void unbindCatalogService(CatalogService service) {if (catalogService == service) { catalogService = null;}}

    protected void bindProductDAO(ProductDAO productDAO) { this.productDAO = productDAO; }
    protected void unbindProductDAO(ProductDAO dao) {if (productDAO == dao) { productDAO = null;}}

    protected void bindChannelDao(ChannelDAO channelDao) { this.channelDao = channelDao; }
    protected void unbindChannelDao(ChannelDAO dao) {if (channelDao == dao) { channelDao = null;}}

    protected void bindLocationsService(LocationsService locationsService) { this.locationsService = locationsService; }
    protected void unbindLocationsService(LocationsService service) {if (locationsService == service) { locationsService = null;}}

    protected void bindInstallationManager(InstallationManagerAdmin installationManager) { this.installationManager = installationManager; }
    protected void unbindInstallationManager(InstallationManagerAdmin admin) {if (installationManager == admin) { installationManager = null;}}

    protected void bindTranslationManager(TranslationManager translationManager) { this.translationManager = translationManager; }
    protected void unbindTranslationManager(TranslationManager manager) {if (translationManager == manager) { translationManager = null;}}

    protected void bindPersistenceService(PersistenceService persistenceService) { this.persistenceService = persistenceService; }
    protected void unbindPersistenceService(PersistenceService service) {if (persistenceService == service) {persistenceService = null;}}

    protected void bindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral) { this.massStoragePeripheral = massStoragePeripheral; }
    protected void unbindMassStoragePeripheral(MassStoragePeripheral peripheral) {if (massStoragePeripheral == peripheral) { massStoragePeripheral = null;}}

    protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) { this.knxCouplerService = knxCouplerService; }
    protected void unbindKnxCouplerService(KnxCouplerService service) {if (knxCouplerService == service) { knxCouplerService = null;}}
    
    protected void bindPlatformManager(PlatformManager platformManager) 		{ this.platformManager = platformManager; }
	protected void unbindPlatformManager(PlatformManager manager) 	{if (platformManager == manager) { platformManager = null;}}

}
