/*
 * Manages the KNX data link as an OSGi component. Connecting is allowed only when the persisted
 * user connection state is true and the front switch reports ONLINE. Frames are sent either
 * straight to the data link, optionally stamped with the local physical address, or through a
 * synchronous request-response service. Link connect/disconnect events and front switch changes
 * reach doHandleEvent, which updates the traffic LED, posts media connected/disconnected events,
 * and connects or disconnects. activate must read persistence and properties before checking the
 * data link, since that check relies on userConnectionState, the monitoring flag and the ping
 * delay.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.inputsoutputs.FrontSwitchState;
import com.welvera.osgi.fw.services.inputsoutputs.InputsOutputsManager;
import com.welvera.osgi.fw.services.inputsoutputs.Led;
import com.welvera.osgi.fw.services.inputsoutputs.LedColor;
import com.welvera.osgi.fw.services.inputsoutputs.LedFunction;
import com.welvera.osgi.fw.services.inputsoutputs.LedState;
import com.welvera.osgi.fw.services.inputsoutputs.exception.InputOutputException;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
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
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * knxdelaytimer is given in seconds and is turned into milliseconds by readComponentProperties.
 */
@Component(name = "com.welvera.easy.knx.communication.KnxMediaService.pid", description = "Initial configuration of the KNX media service", metatype = true)
@Properties({
	@Property(label = "KNX timeout", description = "KNX Timeout for Request Response.", name = "knxtimeout", intValue = 5000),
	@Property(label = "Timer delay.", description = "Delay used by the timer to check if we have received a ping frame from the knx board (s).", name = "knxdelaytimer", intValue = 10)
})
@Service
public class KnxMediaServiceImpl extends AbstractAsyncEventHandler implements KnxMediaService {

	Logger logger =LoggerFactory.getLogger(getClass());

	private static final String ERROR_WHILE_SENDING_REQUEST_ON_REQUEST_RESPONSE_SERVICE = "Error while sending request on RequestResponseService";

	@Reference
	private SyncRequestResponseService requestResponseService;

	// Local individual address, stamped as the source of outgoing frames. It stays null until
	// persistence yields a non-empty address or setPhysicalAddress is called.
	private IndividualAddress physicalAddress;

	// The user's persisted wish for a connection. connect only acts when this is true and the
	// front switch is ONLINE.
	private boolean userConnectionState = true;
	// Ping delay in milliseconds; 10000 matches the 10 s property default.
	private int knxPingTimerDelay = 10000;
	// Created lazily by setUpKnxMonitor and set back to null by setDownKnxMonitor, so a later
	// set-up builds a new monitor with the current delay.
	private KnxBoardMonitor knxBoardMonitor;
	private ServiceRegistration eventRegistration;
	// Taken from the framework property welvera.knxboard.monitor. It is true when that property is
	// unset or empty; any other value goes through Boolean.parseBoolean, so "yes" gives false.
	private boolean enableMonitoring = true;

	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private InputsOutputsManager inputManager;
	@Reference
	private DataLink dataLink;
	@Reference
	private Timer timerService;
	@Reference
	private PersistenceService persistenceService;

	// Cached link state. It stays null until isConnected, connect, disconnect, reset or a link
	// event assigns it.
	private Boolean isDatalinkConnected = null;

	private P2PConnectedService p2pConnectedService;

	@Activate
	protected void activate(ComponentContext ctxt, Map<String, Object> map) {
		BundleContext bundleContext  = ctxt.getBundleContext();

		// The guard stops a second activation without an intervening deactivate from registering
		// the handler twice.
		if (this.eventRegistration == null) {
			this.eventRegistration = registerEventHandling(bundleContext);
		}

		// Persistence is read before checkDataLinkStateOnStartUp, which decides from
		// userConnectionState whether to keep the link.
		readConfigurationFromPersistence();
		// Supplies knxPingTimerDelay, which setUpKnxMonitor uses during the start-up check.
		readComponentProperties(map);

		if (getP2pConnectedService() == null) {
			this.p2pConnectedService = new P2PConnectedService(dataLink,new Log(ctxt.getBundleContext()));
		}

		String knxMonitorBoard = bundleContext.getProperty("welvera.knxboard.monitor");
		this.enableMonitoring = (knxMonitorBoard!=null && !knxMonitorBoard.isEmpty()) ? Boolean.parseBoolean(knxMonitorBoard) : true;

		// Check the current state of the datalink:
		// Disconnect it if the knx connection should not be available.
		checkDataLinkStateOnStartUp();
	}

	@Modified
	protected void modified(Map<String, Object> map) {
		// Kept so the monitor is re-registered only when the delay actually changed. An existing
		// KnxBoardMonitor object is reused, because setUpKnxMonitor only constructs one when the
		// field is null.
		int oldKnxPingTimerDelay = this.knxPingTimerDelay;
		readComponentProperties(map);
		if (this.userConnectionState) {
			if (oldKnxPingTimerDelay != this.knxPingTimerDelay) {
				setUpKnxMonitor();
			}
		}
	}

	@Deactivate
	protected void deactivate() {
		try {
			// A disconnect failure is only logged, so unregistering the event handler still
			// happens.
			disconnect();
		} catch (KnxMediaServiceException e) {
			logger.error("KnxMediaService: an error occured while trying to disconnect the KNX connection after component deactivation.", e);
		}
		if (this.eventRegistration != null) {
			this.eventRegistration.unregister();
			this.eventRegistration = null;
		}

	}

	// Reconciles an already running link with the wanted state. A connected but unwanted link is
	// closed directly on dataLink, leaving the monitor and isDatalinkConnected untouched. A
	// connected, wanted link gets the LED and monitor set up. A disconnected link goes through
	// connect, which itself re-checks the permission.
	private void checkDataLinkStateOnStartUp() {
		logger.debug("KnxMediaServiceImpl: check datalink state on startup.");
		if (this.dataLink.isConnected()) {
			logger.debug("KnxMediaServiceImpl: the datalink is connected.");
			// the property only enable or disable the knx connection
			if (this.userConnectionState && (this.inputManager.getFrontSwitchState() == FrontSwitchState.ONLINE)) {
				logger.debug("KnxMediaServiceImpl: the datalink is supposed to be connected, update the led state.");
				// Sets the LED and posts the connected event directly, the same steps
				// doHandleEvent runs for a ConnectEvent.
				onKnxStateChanged(true);
				// Set up the knx board ping monitor
				setUpKnxMonitor();
			} else {
				logger.debug("KnxMediaServiceImpl: the datalink is NOT supposed to be connected, disconnect it.");
				try {
					this.dataLink.disconnect();
				} catch (IOException | InterruptedException e) {
					logger.error("KnxMediaService: The disconnection on start up failed", e);
				}
			}
		} else {
			logger.debug("KnxMediaServiceImpl: the datalink is not connected, connect it.");
			try {
				connect();
			} catch (KnxMediaServiceException e) {
				logger.error("KnxMediaService: The connection on start up failed", e);
			}
		}
	}

	/**
	 * Read the physical address and the connection state from persistence.
	 */
	private void readConfigurationFromPersistence() {
		// Both defaults survive when persistence throws, returns null, or lacks the KNX node.
		boolean userConnection = true;
		String knxAddr = KnxUserConfiguration.PHYSICAL_ADDRESS_DEFAULT_VALUE;
		try {
			Map<String, Map<String, Object>> config = this.persistenceService
					.getEntity(KnxUserConfiguration.PLATFORM_CONFIGURABLE, KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE);
			if ( (config != null) && (config.containsKey(KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE)) ) {
				KnxUserConfiguration knxConfig = new KnxUserConfiguration();
				// fromMap overwrites only the keys that are present, so a stored map missing one
				// key keeps that key's default from the no-arg constructor.
				knxConfig.fromMap(config.get(KnxUserConfiguration.PLATFORM_CONFIGURABLE_NODE));
				// fromMap never stores null, so unboxing this Boolean cannot meet null.
				userConnection = knxConfig.getConnectionState();
				knxAddr = knxConfig.getPhysicalAddress();
			}
		} catch (PersistenceException e) {
			logger.debug("KnxMediaService: Impossible to get the knx user configuration from peristence.", e);
		}
		// A null or empty stored address leaves physicalAddress as it was.
		if (knxAddr!= null && !knxAddr.isEmpty()) {
			this.physicalAddress = new IndividualAddress(knxAddr);
		}
		this.userConnectionState = userConnection;
		logger.debug("KnxMediaService: after reading configuration from persistence, this.physicalAddress={}, this.userConnectionState={}.", this.physicalAddress, this.userConnectionState);
	}

	private void readComponentProperties(Map<String, Object> map) {
		// convert property to millisecond
		Object timerDelay = map.get("knxdelaytimer");
		// Example: knxdelaytimer=15 gives 15000 ms. A missing value, or one that is not an Integer
		// (such as the String "15"), falls back to 10000.
		if(timerDelay instanceof Integer){this.knxPingTimerDelay = (int) timerDelay * 1000;}
		else this.knxPingTimerDelay = 10000;
	}

	// Subscribes this component to the two data link topics and the front switch topic that
	// doHandleEvent switches on.
	private ServiceRegistration registerEventHandling(BundleContext bc) {
		Dictionary<String, Object> props = new Hashtable<String, Object>(1);
		String[] topics = { "com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
							"com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
							"com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED" };
		props.put("event.topics", topics);
		return bc.registerService(EventHandler.class.getName(), this, props);
	}

	@Override
	public void connect() throws KnxMediaServiceException {
		logger.debug("KnxMediaService: connect KNX");
		// When the connection is not allowed, nothing changes and no exception is thrown; callers
		// see the outcome only through isDatalinkConnected or isConnected.
		if (this.userConnectionState && (this.inputManager.getFrontSwitchState() == FrontSwitchState.ONLINE)) {
			try {
				this.dataLink.connect();
				this.isDatalinkConnected = true;
			} catch (IOException | InterruptedException e) {
				this.isDatalinkConnected = false;
				throw new KnxMediaServiceException("Could not connect to the datalink",e,KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
			finally {
				// Runs on success and on failure, so the board monitor is registered even when the
				// link could not be opened.
				setUpKnxMonitor();
			}
		}
		else {
			logger.debug("KnxMediaService: KNX connection not allowed by User ");
		}
	}

	@Override
	public void disconnect() throws KnxMediaServiceException {
		// The monitor is removed before the link is closed. The finally block marks the link
		// disconnected even when dataLink.disconnect fails.
		setDownKnxMonitor();
		logger.debug("KnxMediaService: disconnect KNX");
		try {
			this.dataLink.disconnect();
		} catch (IOException | InterruptedException e) {
			throw new KnxMediaServiceException("Could not disconnect to the datalink",e,KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		finally {
			this.isDatalinkConnected = false;
		}
	}

	@Override
	public boolean isConnected() {
		// Refreshes the cached flag from the data link on every call, so later reads of
		// isDatalinkConnected see the live state.
		this.isDatalinkConnected = this.dataLink.isConnected();
		return this.isDatalinkConnected;
	}

	/**
	 * Test if the Media is Connected, and if it's not the case it will try to reconnect it.
	 *
	 * @return {@code true} if it's connected at the end, {@code false} if not.
	 * @throws KnxMediaServiceException is thrown if a problem occur before or while trying to reconnect the Media.
	 */
	private boolean reconnectWhenMediaDisconnected() throws KnxMediaServiceException {
		// Returns false when the link is already connected, which is why callers write
		// isConnected() || reconnectWhenMediaDisconnected(). It gives true only if connect really
		// opened the link. When connect is not allowed, the flag keeps the false just set by
		// isConnected.
		boolean reconnected = false;
		if (!isConnected()) {
			connect();
			reconnected = this.isDatalinkConnected;
		}
		return reconnected;
	}

	@Override
	public void setKnxConnectionState(boolean connection) throws KnxMediaServiceException {
		logger.debug("Change the knx connection state. new state={}", connection);
		try {
			// An unchanged value is a no-op, with no connect, disconnect or persistence write. The
			// field is assigned before connect because connect reads it. If connect or disconnect
			// throws, the new value stays in memory but is not persisted.
			if(this.userConnectionState != connection) {
				this.userConnectionState = connection;
				if(this.userConnectionState) {
					connect();
				}
				else {
					disconnect();
				}
				storeConfigurationProperties();
			}
		}
		catch (KnxMediaServiceException e) {
			logger.error("KnxMediaService: an error occured while trying to change the connection state .", e);
			throw e;
		}
	}

	@Override
	public void reset() throws KnxMediaServiceException {
		try {
			this.dataLink.reset();
			// A successful reset leaves the link treated as connected.
			this.isDatalinkConnected=true;
		}
		catch (IOException | InterruptedException e) {
			this.isDatalinkConnected = false;
			throw new KnxMediaServiceException("Could not reset datalink",e,KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
	}

	/**
	 * @see com.welvera.easy.knx.communication.KnxMediaService#setPhysicalAddress(com.welvera.easy.address.IndividualAddress)
	 */
	@Override
	public void setPhysicalAddress(final IndividualAddress address) throws KnxMediaServiceException {
		// If the media is down and cannot be reconnected, the method returns silently and changes
		// nothing, even for a null address. The null check is reached only once a connection
		// exists.
		if (isConnected() || reconnectWhenMediaDisconnected()) {
			if (address == null) {
				throw new KnxMediaServiceException("the physical address is null", KnxCommunicationExceptionCode.ERROR_PRODUCT);
			}
			// An equal address skips both the persistence write and the CHANGED event.
			if (this.physicalAddress == null || !address.equals(this.physicalAddress)) {
				this.physicalAddress = address;
				// Store values in properties
				storeConfigurationProperties();
				// Send event
				sendConfigurationChangedEvent(this.physicalAddress);
			}
		}
	}

	/**
	 * @see com.welvera.easy.knx.communication.KnxMediaService#getPhysicalAddress()
	 */
	@Override
	public IndividualAddress getPhysicalAddress() {
		return this.physicalAddress;
	}

	/**
	 * @see com.welvera.easy.knx.communication.KnxMediaService#dataRequestOnResquestResponseService(com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI)
	 */
	@Override
	public L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame) throws KnxMediaServiceException {
		// A timeout of 0 selects the requestResponseService overload without a timeout in the
		// two-argument method.
		return dataRequestOnResquestResponseService(frame, 0);
	}

	@Override
	public boolean dataRequestOnDataLink(L_Data_cEMI request) throws KnxMediaServiceException {
		return sendDataRequestOnDataLink(request, true);
	}

	@Override
	public boolean rawDataRequestOnDataLink(L_Data_cEMI request) throws KnxMediaServiceException {
		return sendDataRequestOnDataLink(request, false);
	}

	/**
	 * Request directly to the data link.
	 *
	 * @param request is the request to send.
	 * @param modifyAddress determines if the source address of the frame should be set to the local physical address.
	 * @return {@code true} if the request is successfully sent, {@code false} if it is not.
	 *
	 * @throws KnxMediaServiceException is thrown when an error occurs.
	 */
	private boolean sendDataRequestOnDataLink(L_Data_cEMI request, boolean modifyAddress) throws KnxMediaServiceException{
		// A null request is logged and reported as false instead of throwing.
		if (request == null) {
			logger.error("Impossible to send the request, the request parameter is null.");
			return false;
		}
		else if (isConnected() || reconnectWhenMediaDisconnected()) {
			if(modifyAddress) {
				// addPhysicalAddressIntoFrame changes the given frame in place and returns the
				// same object.
				request = addPhysicalAddressIntoFrame(request);
			}

			try {
				return dataLink.dataRequest(request);
			}
			catch (IOException | InterruptedException | IllegalStateException e) {
				throw new KnxMediaServiceException("Error while sending message on DataLink",e,KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
		}
		else {
			// We don't have a connection and we couldn't reconnect the Media.
			return false;
		}
	}
	/**
	 * Set the value of {@code this.physicalAddress} as the source address of the frame passed as parameter.
	 *
	 * @param frame is the frame that will be processed.
	 * @return the L_Data_cEMI containing the physical address of the Protech.
	 */
	private L_Data_cEMI addPhysicalAddressIntoFrame(L_Data_cEMI frame) {
		// With no physical address known, the frame keeps whatever source it already had.
		if (this.physicalAddress != null) {
			frame.setSource(this.physicalAddress.getAddress());
		}
		return frame;
	}

	@Override
	public L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame,
			long timeout) throws KnxMediaServiceException {
		L_Data_cEMI dataRequest= null;
		// If there is no connection and none can be made, the result is null and no exception is
		// thrown.
		if (isConnected() || reconnectWhenMediaDisconnected()) {
			L_Data_cEMI patchedFrame = addPhysicalAddressIntoFrame(frame);
			try {
				// RequestResponseService
				if (timeout > 0) {
					dataRequest = (L_Data_cEMI) this.requestResponseService.dataRequest(patchedFrame, timeout);
				}
				else {
					dataRequest = (L_Data_cEMI) this.requestResponseService.dataRequest(patchedFrame);
				}
				// Read into a local so that setDownKnxMonitor nulling the field between the check
				// and the call cannot cause a NullPointerException. Any successful response counts
				// as proof that the board is alive.
				KnxBoardMonitor monitor = this.knxBoardMonitor;
				if(monitor != null) {
					monitor.connectionIsAlive();
				}
			} catch (RequestResponseException | IllegalStateException e) {
				throw new KnxMediaServiceException(ERROR_WHILE_SENDING_REQUEST_ON_REQUEST_RESPONSE_SERVICE,e,KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
		}
		return dataRequest;
	}

	@Override
	public void doHandleEvent(Event event) {
		// Link events only update the cached flag and the LED. Front switch changes drive connect
		// or disconnect. Other topics are only logged.
		switch (event.getTopic()) {
		case "com/zalnoren/mbs/services/knx/layerData/ConnectEvent":
			this.isDatalinkConnected=true;
			onKnxStateChanged(true);
			break;
		case "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent":
			this.isDatalinkConnected=false;
			onKnxStateChanged(false);
			break;
		case "com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED":
			processFrontSwitchEvent(event);
			break;
		default: logger.debug("KnxMediaService:  Unknown event received:{}.", event.getTopic());
		}
	}

	/**
	 * Proccess the notification of a change of the Frontswitch.
	 * @param event
	 */
	private void processFrontSwitchEvent(Event event) {
		assert(event != null):"The event parameter can not be null";
		Object state = event.getProperty("state");
		if(state instanceof String) {
			try {
				// The state property is compared with the enum names as strings; values other than
				// ONLINE and OFFLINE are ignored. connect still requires userConnectionState, so
				// ONLINE alone may not connect.
				if(state.equals(FrontSwitchState.ONLINE.toString())) {
					connect();
				}
				else if (state.equals(FrontSwitchState.OFFLINE.toString())) {
					disconnect();
				}
			} catch (KnxMediaServiceException e) {
				logger.error("KnxMediaService: an error occured while trying to connect or disconnect the knx media.", e);
			}
		}
		else {
			logger.error("The front switch event parameter was null, or it was not a string. {}",state);
		}
	}


	/**
	 * This method will post an Events
	 */
	private void postEvent(String topic) {
		// Posted asynchronously with no properties.
		Event event = new Event(topic, new HashMap<String, Object>());
		this.eventAdmin.postEvent(event);
	}

	/**
	 * This method will post an Events
	 */
	private void sendConfigurationChangedEvent(IndividualAddress address) {
		assert (address!=null) : "The physical address can not be null or empty";
		Map<String, String> props = new HashMap<String, String>();
		// Listeners read the new address, as text, under the PhysicalAddress key.
		props.put(KnxUserConfiguration.PROP_PHYSICAL_ADDRESS, address.toString());
		Event event = new Event("com/welvera/knxng/easy/media/physicalAddress/CHANGED", props);
		this.eventAdmin.postEvent(event);
	}

	private void storeConfigurationProperties() throws KnxMediaServiceException {
		logger.debug("Update configuration properties, this.physicalAddress={}, userConnectionState={}.", this.physicalAddress, userConnectionState);
		// A null address is stored as the default address string. A persistence failure is logged
		// and rethrown with PERSISTENCE_ERROR, so callers such as setKnxConnectionState see it.
		KnxUserConfiguration knxUserConfiguration = new KnxUserConfiguration(
				this.physicalAddress == null ? KnxUserConfiguration.PHYSICAL_ADDRESS_DEFAULT_VALUE : this.physicalAddress.toString(),
				userConnectionState);
		try {
			this.persistenceService.addOrUpdateEntity(knxUserConfiguration);
		} catch (PersistenceException e) {
			logger.error("KnxMediaService: An error occured while trying to update configuration properties into persistence.", e);
			throw new KnxMediaServiceException("KnxMediaService: An error occured while trying to update configuration properties into persistence.",
					e, KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	@Override
	public P2PConnectedService getP2pConnectedService() {
		return this.p2pConnectedService;
	}

	/**
	 * Method called when the state of the knx media changes.
	 * It will change the led from the hardware, to notice the user the current state of th knx media.
	 *
	 * @param connect {@code true} if the media is connected, {@code false} if not.
	 */
	private void onKnxStateChanged(boolean connect) {
		Led knxLed = this.inputManager.getLedByFunction(LedFunction.TRAFFIC);
		// Without a TRAFFIC LED neither the LED update nor the media event happens.
		if (knxLed != null) {
			if (connect) {
				// The colour is set only when connecting; switching off keeps the current colour.
				knxLed.setColor(LedColor.GREEN);
			}
			knxLed.setState(connect ? LedState.ON : LedState.OFF );
			try {
				this.inputManager.setLed(knxLed);
			} catch (InputOutputException e) {
				logger.error("KnxMediaService: an error occured while trying to change knx led state.", e);
			}

			// Posted even when setLed failed, since that error is only logged.
			postEvent(connect ? "com/welvera/knxng/services/media/connected" : "com/welvera/knxng/services/media/disconnected" );
		}
	}

	private void setUpKnxMonitor() {
		// With monitoring disabled, no monitor is created or registered.
		if(this.enableMonitoring) {
			if(knxBoardMonitor == null) {
				this.knxBoardMonitor = new KnxBoardMonitor(this.dataLink, this.knxPingTimerDelay);
			}
			this.timerService.addNotifyListener(this.knxBoardMonitor, 5, 1, this.knxPingTimerDelay, 1);
		}
	}

	private void setDownKnxMonitor() {
		// Clearing the field makes the next setUpKnxMonitor build a new monitor with the current
		// knxPingTimerDelay.
		if (this.knxBoardMonitor != null) {
			this.timerService.removeListener(this.knxBoardMonitor, 1);
			this.knxBoardMonitor = null;
		}
	}

	/**
	 * Check the state of the knx bus by connecting to it.
	 *
	 * @return {@code true} if we are successfully connected to the knx bus, {@code false} if not.
	 */
	@Override
	public boolean checkKnxBusState() {
		// Gives false when connect throws. It also gives false when connect is not allowed,
		// because the final isConnected still sees the link down.
		if (!isConnected()) {
			try {
				this.connect();
			} catch (KnxMediaServiceException e) {
				logger.error("We could not connect to the knx bus.", e);
				return false;
			}
		}
		// If we are connected to the knx coupler, we can communicate with the knx bus.
		return this.isConnected();
	}

	protected void bindRequestResponseService(SyncRequestResponseService requestResponseService) {
		this.requestResponseService = requestResponseService;
	}

	protected void unbindRequestResponseService(SyncRequestResponseService service) {
		// Clears the field only if the departing service is the one held, so a replacement bound
		// before the old one is unbound is kept. The other unbind methods follow the same rule.
		if(this.requestResponseService == service) {
			this.requestResponseService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

	protected void bindInputManager(InputsOutputsManager inputManager) {
		this.inputManager = inputManager;
	}

	protected void unbindInputManager(InputsOutputsManager manager) {
		if (this.inputManager == manager) {
			this.inputManager = null;
		}
	}

	protected void bindDataLink(DataLink dataLink) {
		this.dataLink = dataLink;
	}

	protected void unbindDataLink(DataLink link) {
		if(this.dataLink == link) {
			this.dataLink = null;
		}
	}

	protected void bindTimerService(Timer timerService) {
		this.timerService = timerService;
	}

	protected void unbindTimerService(Timer timer) {
		if(this.timerService == timer) {
			this.timerService = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService service) {
		if(this.persistenceService == service) {
			this.persistenceService = null;
		}
	}
}
