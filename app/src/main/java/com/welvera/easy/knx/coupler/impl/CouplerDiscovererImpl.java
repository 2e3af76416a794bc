package com.welvera.easy.knx.coupler.impl;

import com.google.common.collect.Maps;
import com.welvera.easy.address.DD2;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.IndividualAddressRange;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.common.CouplerConflictCauseEnum;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.communication.entity.CouplerConflictActionEnum;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.knx.coupler.CouplerRequestFactory;
import com.welvera.easy.knx.coupler.KnxCouplerConstants;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.address.DD2ReaderService;
import com.welvera.easy.services.address.IndividualAddressService;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;
import com.welvera.utils.session.impl.CouplerSessionManager;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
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
 * 
 * This is the implementation of CouplerDiscoverer.
 * 
 */

@Component( immediate = true )
@Service
public class CouplerDiscovererImpl extends AbstractEventHandlerProxy implements CouplerDiscoverer, TimerListener {

    /** logger, used for debug purpose in this class */
    private final Logger logger = LoggerFactory.getLogger( getClass() );

    /** Event topic and property key for the coupler status */
    private static final String COUPLER_STATUS = "couplerStatus";
    /**
     * Property key for the name of the conflict cause, sent next to its integer value.
     */
    private static final String COUPLER_STATUS_STRING = "coupler.status.string";

    /** Set in minutes the time allowed to wait for conflict resolution negotiation */
    private static final int WAITING_FOR_CONFLICT_TIMEOUT_MIN = 1;

    /** The timeout in minutes when waiting for the coupler discovery to finish */
    private static final int COUPLER_DISCOVERY_TIMEOUT_MIN = 1;

    /** step used to wait for an event in milliseconds. */
    private static final long WAITING_STEP_MS = 500;

    /**
     * the Individual Address Service.
     */
    @Reference
    private IndividualAddressService individualAddressService;
    /**
     * the Individual Address Repository.
     */
    @Reference
    private IndividualAddressRepository individualAddressRepository;

    /** a KnxMediaService instance. */
    @Reference
    private KnxMediaService knxMediaService;

    /**
     * the DD2 Service Reader Service.
     */
    @Reference
    private DD2ReaderService dd2Service;
    /**
     * the Coupler Service.
     */
    @Reference
    private KnxCouplerService couplerService;

    /** the eventAdmin service */
    @Reference
    private EventAdmin eventAdmin;
    /** the Request Manager */
    @Reference
    private RequestManager requestManager;
    /** a Timer Instance */
    @Reference
    private Timer timer;
    /** a Consumer Manager Instance */
    @Reference
    private ConsumerManager consumerManager;

    /** the Coupler session Manager */
    @Reference
    private CouplerSessionManager couplerSessionManager;

    /** the Thread Pool Manager (OSGi) */
    @Reference
    private ThreadPoolManager threadPoolManager;

    /** the Event Listener for Discovery */
    private CouplerDiscovererEventHandler eventListener = null;

    /** the registration of this instance as event handler */
    private ServiceRegistration registerService;
    /** the persisted coupler configuration */
    private CouplerConfiguration persistedCoupler;
    /** the new conf read from bus */
    private CouplerConfiguration relearnedCoupler;
    /**
     * A collection of all couplers found during discovery with their original address
     */
    private Collection<Entry<Coupler, IndividualAddress>> discoveredCouplers;

    /** The discovered coupler */
    private Coupler discoveredCoupler;
    /** the current coupler conflict cause */
    private CouplerConflictCauseEnum currentCouplerConflictCause;
    /** coupler discovery is over */
    private volatile boolean isDiscoveryOver;
    /** Lock for waiting end of Coupler Discovery */
    private Object lockCouplerDiscovery = new Object();
    /**
     * If true, the coupler is in use, configuration in cme should take it into account
     */
    private boolean isUsingCoupler;
    /** When the application is started the discovery is interrupted */
    private boolean isDiscoveryInterrupted = true;
    /** When a coupler configuration is in progress, set to true */
    private volatile boolean isCouplerConfigurationInProgress = false;
    /** Lock for waiting for resolving conflict */
    private Object lockWaitingForConflictResolution = new Object();
    /** If true, waiting for user to set the conflict in cme */
    private volatile boolean isWaitingForConflictResolution;

    /**
     * Activate the discoverer
     * 
     * @param ctxt
     *            the component context
     */
    @Activate
    protected void activate( ComponentContext ctxt ) {
        BundleContext bc = ctxt.getBundleContext();
        // The handler is created once and kept across reactivation until deactivate drops it.
        if (eventListener == null) {
            eventListener = new CouplerDiscovererEventHandler( bc, knxMediaService, this, timer );
        }
        registerEvents( ctxt.getBundleContext() );
        reset();
    }

    /**
     * Register the event from the CME.
     * 
     * @param bc
     *            the Bundle Context
     */
    private void registerEvents( final BundleContext bc ) {
        // Registers only once; the subscription covers the factory reset topic alone, which
        // doHandleEvent handles.
        if (registerService == null) {
            // register this instance as the handler for reset factory coupler events
            final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
            final String[] topics = {
                "resetFactoryCouplerStart"
            };
            dict.put( EventConstants.EVENT_TOPIC, topics );
            registerService = bc.registerService( EventHandler.class.getName(), this, dict );
        }
    }

    @Override
    public void reset() {
        reset( false );
    }

    /**
     * Reset all field used in the coupler management
     */
    private void reset( final boolean keepAliveCoupler ) {
        // do not reset current conflict cause if the keep alive coupler is computed
        if (!keepAliveCoupler) {
            currentCouplerConflictCause = null;
        }
        persistedCoupler = null;
        relearnedCoupler = null;
        // Each run collects into a new list.
        discoveredCouplers = new ArrayList<Entry<Coupler, IndividualAddress>>();
        discoveredCoupler = null;
        // the default is to use coupler
        isUsingCoupler = true;
        isWaitingForConflictResolution = false;
        // The next discovery wait blocks until stopCouplerDiscovery sets this or the timeout
        // passes.
        isDiscoveryOver = false;
    }

    /**
     * Deactivate the discoverer
     */
    @Deactivate
    protected void deactivate() {
        reset();
        if (eventListener != null) {
            eventListener.stopListening();
            eventListener = null;
        }
    }

    /**
     * Runs one discovery and conflict evaluation on the calling thread. This can block for up to
     * one minute of discovery plus one minute waiting for the user, about two minutes in all.
     */
    public CouplerConflictCauseEnum addressCoupler( final boolean keepAliveCoupler ) throws KnxCouplerException {
        CouplerConflictCauseEnum conflictCause = null;
        // do not launch anything if discovery has been stopped
        // or a coupler configuration is already in progress
        // or discovery is based on keepAliveCoupler but application is busy
        if (!doNotLaunch( keepAliveCoupler )) {
            try {
                // Set before the session opens so that a concurrent keep-alive or user call sees
                // it in doNotLaunch. The finally clears it and closes the session even when
                // discovery or conflict handling throws.
                isCouplerConfigurationInProgress = true;
                couplerSessionManager.open( this );
                // With keepAliveCoupler true, the previous conflict cause survives the reset.
                // hasStatusChanged then compares against the last run, so an unchanged conflict is
                // neither sent again nor asked of the user again.
                reset( keepAliveCoupler );
                discoverCouplers();
                conflictCause = manageConflict();
            }
            finally {
                isCouplerConfigurationInProgress = false;
                couplerSessionManager.close();
            }
        }
        else if (!keepAliveCoupler) {
            // if it is keep alive coupler in progress then do not send
            sendCurrentStatus();
        }
        // Null when nothing was launched or when discovery was interrupted during the run.
        return conflictCause;
    }

    /**
     * If discovery is interrupted or a coupler configuration is being done then do not launch coupler configuration.
     * If a keep alive coupler starts but the user is doing an action then do not launch.
     * 
     * @param keepAliveCoupler
     *            a flag to indicate if keep alive coupler in progress
     * @return true if a new coupler configuration must not be done, false otherwise
     */
    private boolean doNotLaunch( final boolean keepAliveCoupler ) {
        // && binds tighter than ||, so this reads interrupted || in progress || (busy &&
        // keepAlive). A busy consumer manager only blocks keep-alive runs; a user-triggered run
        // goes ahead regardless.
        return isDiscoveryInterrupted || isCouplerConfigurationInProgress || consumerManager.isBusy() && keepAliveCoupler;
    }

    /**
     * Evaluates the coupler conflict, sends the status if it changed and waits for the user when there is a conflict.
     * 
     * @return the evaluated conflict cause, null if discovery is interrupted
     * @throws KnxCouplerException
     *             if an error occurs while evaluating the conflict
     */
    private CouplerConflictCauseEnum manageConflict() throws KnxCouplerException {
        // during the process, if there is a request to stop discovery then returns
        if (isDiscoveryInterrupted) {
            return null;
        }
        final CouplerConflictCauseEnum conflictCause = evaluateCouplerConflict();
        // After a full reset the current cause is null, so the first evaluation always counts as a
        // change. A repeated identical cause skips both the status event and the wait.
        if (hasStatusChanged( conflictCause )) {
            currentCouplerConflictCause = conflictCause;
            sendCurrentStatus();
            // conflictCause not null
            if (isConflict( conflictCause )) {
                // Blocks this thread for up to WAITING_FOR_CONFLICT_TIMEOUT_MIN until
                // resolveConflict clears the waiting flag. The status is sent first so the user
                // can be asked before the thread blocks.
                waitForConflictResolution();
            }
        }

        // Returns the evaluated cause even if the user resolved it meanwhile; the resolved cause
        // is kept in currentCouplerConflictCause.
        return conflictCause;
    }

    private boolean hasStatusChanged( final CouplerConflictCauseEnum conflictCause ) {
        return currentCouplerConflictCause == null || !currentCouplerConflictCause.equals( conflictCause );
    }

    /**
     * Lock the thread to wait for resolving conflict
     */
    private void waitForConflictResolution() {

        // during the process, if there is a request to stop discovery then returns
        if (isDiscoveryInterrupted) {
            return;
        }

        // wait releases this monitor, which lets stopWaitingForConflictResolution take it and
        // notify. The flag is rechecked every WAITING_STEP_MS: with a one minute deadline and 500
        // ms steps, that is at most about 120 polls.
        synchronized (lockWaitingForConflictResolution) {
            isWaitingForConflictResolution = true;
            final DateTime timeout = DateTime.now().plusMinutes( WAITING_FOR_CONFLICT_TIMEOUT_MIN );
            while (isWaitingForConflictResolution && DateTime.now().isBefore( timeout )) {
                try {
                    lockWaitingForConflictResolution.wait( WAITING_STEP_MS );
                }
                catch (final InterruptedException e) {
                    logger.error( "Thread interruped while waiting for conflict resolution" );
                }
            }
            // The flag is still set after the deadline only when no action arrived in time.
            if (isWaitingForConflictResolution) {
                conflictNotResolvedInTime();
            }
        }
    }

    /**
     * If the conflict is not resolved in time, then stop waiting and launch an event with reason.
     */
    private void conflictNotResolvedInTime() {
        logger.error( "conflict has not been resolved after {} minutes, stop waiting", WAITING_FOR_CONFLICT_TIMEOUT_MIN );
        final Map<String, Object> properties = new HashMap<String, Object>();
        // TODO : put a property with conflict cause
        final Event couplerEvent = new Event( "couplerNotResolved", properties );
        eventAdmin.sendEvent( couplerEvent );
    }

    /**
     * Tells whether the conflict cause needs a resolution by the user.
     * 
     * @param addressCoupler
     *            the conflict cause
     * @return true if the user has to resolve the conflict
     */
    private boolean isConflict( final CouplerConflictCauseEnum addressCoupler ) {
        boolean isConflict = false;
        // A null cause is logged as an error and never counts as a conflict.
        if (addressCoupler != null) {
            switch (addressCoupler) {
                case NO_CONF_WITH_USED_COUPLER:
                case NO_CONF_WITH_EMPTY_COUPLER:
                case CONF_WITH_USED_COUPLER:
                    logger.debug( "conflict {}, waiting user to resolve conflict to be able to finish coupler configuration", addressCoupler.name() );
                    isConflict = true;
                    break;
                case CONF_WITH_MORE_THAN_ONE_COUPLER:
                case NO_CONF_WITH_NO_COUPLER:
                case CONF_WITH_NO_COUPLER:
                case COUPLER_FOUND:
                    logger.debug( "no conflict {}, coupler configuration is finished", addressCoupler.name() );
                    break;
                default:
                    logger.error( "unknown coupler conflict state {}", addressCoupler.name() );
                    break;
            }
        }
        else {
            logger.error( "an error occured while configuring coupler" );
        }
        return isConflict;
    }

    /**
     * Check if there is a conflict between the current conf and the one sitting into the coupler.
     * 
     * @return the conflict cause between the discovered couplers and the configuration
     * @throws KnxCouplerException
     *             if an error occurs while reading or writing the coupler
     */
    protected CouplerConflictCauseEnum evaluateCouplerConflict() throws KnxCouplerException {
        CouplerConflictCauseEnum conflictCause = null;
        // More than one coupler is checked first. In that case the persisted configuration is not
        // read and persistedCoupler stays null.
        if (discoveredCouplers.size() > 1) {
            conflictCause = moreThanOneCouplerOnBus( discoveredCouplers );
        }
        else {
            // get the configuration in DS, if null, no coupler configuration in the DS
            persistedCoupler = couplerService.getConfiguration();
            // An empty stored configuration counts as no coupler in the configuration.
            final boolean isCouplerInConf = persistedCoupler != null && !persistedCoupler.isEmpty();
            if (discoveredCouplers.isEmpty()) {
                // no coupler on bus
                conflictCause = noCouplerOnBus( isCouplerInConf );
            }
            else {
                // one coupler found
                conflictCause = oneCouplerOnBus( isCouplerInConf );
            }
        }
        return conflictCause;
    }

    private CouplerConflictCauseEnum moreThanOneCouplerOnBus( final Collection<Entry<Coupler, IndividualAddress>> couplersToSet ) {
        final CouplerConflictCauseEnum conflictCause = CouplerConflictCauseEnum.CONF_WITH_MORE_THAN_ONE_COUPLER;
        // Other couplers are readdressed and availability cleared only when this cause is new, so
        // a repeated detection does not write the devices again.
        if (hasStatusChanged( conflictCause )) {
            resetOtherCouplers( couplersToSet );
            couplerService.setCouplerAvailable( false );
            logger.error( "Could not choose a coupler because there are {} couplers connected.", couplersToSet.size() );
        }
        return conflictCause;
    }

    /**
     * If there aren't any Couplers available and one was in the Configuration then the coupler is broken.
     * Otherwise, an empty conf with no coupler on bus implies that the topology is configured with no coupler thus no conflict.
     * 
     * @param isCouplerInConf
     *            true if a coupler is in the configuration
     * @return the conflict cause between the bus and the configuration
     * @throws KnxCouplerException 
     *             if the coupler availability cannot be set
     */
    private CouplerConflictCauseEnum noCouplerOnBus( final boolean isCouplerInConf ) throws KnxCouplerException {
        logger.info( "no coupler on bus" );
        CouplerConflictCauseEnum conflictCause;
        if (isCouplerInConf) {
            // persisted coupler causes a conflict
            conflictCause = CouplerConflictCauseEnum.CONF_WITH_NO_COUPLER;
        }
        else {
            conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_NO_COUPLER;
        }
        // Availability is only written when the cause has changed since the last run.
        if (hasStatusChanged( conflictCause )) {
            couplerService.setCouplerAvailable( false );
        }
        return conflictCause;
    }

    /**
     * Addresses the coupler found on bus and evaluates the conflict with the configuration.
     * 
     * @param isCouplerInConf
     *            true if a coupler is in the configuration
     * @return the conflict cause
     * @throws KnxCouplerException
     *             if an error occurs while reading or writing the coupler
     */
    private CouplerConflictCauseEnum oneCouplerOnBus( final boolean isCouplerInConf ) throws KnxCouplerException {
        CouplerConflictCauseEnum conflictCause = null;
        // The coupler is moved to the coupler address before its configuration is read, because
        // the read goes to the address stored in discoveredCoupler.
        discoveredCoupler = addressTheFirstCoupler( discoveredCouplers );
        final boolean isCouplerOnBusEmpty = isCouplerOnBusEmpty();
        if (isCouplerInConf) {
            // one coupler into configuration
            conflictCause = oneCouplerOnBusAndOneCouplerInConfiguration( isCouplerOnBusEmpty );
        }
        else {
            // no coupler in configuration
            conflictCause = oneCouplerOnBusAndNoCouplerInConfiguration( isCouplerOnBusEmpty );
        }
        return conflictCause;
    }

    /**
     * Evaluates the conflict when one coupler is on bus and a coupler is in the configuration. An empty coupler on bus
     * is updated with the configuration.
     * 
     * @param isCouplerOnBusEmpty
     *            true if the coupler on bus is empty
     * @return the conflict cause
     * @throws KnxCouplerException
     *             if the coupler on bus cannot be updated
     */
    private CouplerConflictCauseEnum oneCouplerOnBusAndOneCouplerInConfiguration( final boolean isCouplerOnBusEmpty )
                throws KnxCouplerException {
        CouplerConflictCauseEnum conflictCause = null;
        // An empty device counts as found and receives the stored configuration.
        if (isCouplerOnBusEmpty) {
            // no config at all into device
            conflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
            couplerService.setCouplerAvailable( true );
            updateCouplerOnBus();
        }
        else {
            // The device is not empty here, so this reduces to isSameConf; a different
            // configuration needs the user to decide.
            if (areCouplersOnBusAndInConfIdentical( isCouplerOnBusEmpty )) {
                // same conf between the coupler in config and coupler found on bus, the coupler is present
                conflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
                couplerService.setCouplerAvailable( true );
            }
            else {
                conflictCause = CouplerConflictCauseEnum.CONF_WITH_USED_COUPLER;
            }
        }
        return conflictCause;
    }

    /**
     * @param isCouplerOnBusEmpty
     *            true if the coupler on bus is empty
     * @return true if the coupler on bus is not empty and has the same configuration as the persisted one
     */
    private boolean areCouplersOnBusAndInConfIdentical( final boolean isCouplerOnBusEmpty ) {
        return !isCouplerOnBusEmpty && isSameConf();
    }

    private CouplerConflictCauseEnum oneCouplerOnBusAndNoCouplerInConfiguration( final boolean isCouplerOnBusEmpty ) {
        CouplerConflictCauseEnum conflictCause;
        if (isCouplerOnBusEmpty) {
            // isConflict treats both outcomes as conflicts, so the user always decides when a
            // coupler is found without a stored configuration.
            conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_EMPTY_COUPLER;
        }
        else {
            conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_USED_COUPLER;
        }
        return conflictCause;
    }

    /**
     * Acts only while a thread is blocked waiting for the user; otherwise the action is ignored
     * and the current cause comes back unchanged. A null action is rejected before the waiting
     * state is looked at.
     */
    public CouplerConflictCauseEnum resolveConflict( final CouplerConflictActionEnum actionEnum ) throws KnxCouplerException {
        if (actionEnum == null) {
            throw new KnxCouplerException( "The action to resolve conflict is not correct", KnxCommunicationExceptionCode.OTHER_ERROR );
        }
        // if still waiting for conflict then set what to do, otherwise do not take parameter into account
        if (isWaitingForConflictResolution) {
            try {
                switch (actionEnum) {
                    case NEW:
                        // create a new coupler configuration with the discovered serial number
                        persistedCoupler = couplerService.createNewConfiguration( discoveredCoupler.getSerialNumber() );
                        couplerService.setCoupler( persistedCoupler );
                        updateCouplerOnBus();
                        setCouplerFound();
                        break;
                    case RELEARN:
                        // If relearn then try to set new coupler into DS, set event coupler found if OK
                        couplerService.setCoupler( relearnedCoupler );
                        setCouplerFound();
                        break;
                    case REPLACE:
                        // If replace coupler is called then update the translation and event admin if actually the serial number
                        // has been changed
                        replaceSerialNumberIfCouplerChangedOnBus();
                        updateCouplerOnBus();
                        setCouplerFound();
                        break;
                    default:
                        // In this case, user want to ignore the coupler, so no device is used into CM
                        // Send an event to tell user that coupler has been ignored
                        isUsingCoupler = false;
                        couplerService.setCouplerAvailable( false );
                        // sendEvent returns only after the handlers have run, whereas
                        // setCouplerFound posts its event asynchronously.
                        eventAdmin.sendEvent( new Event( "couplerIgnored", new HashMap<String, Object>() ) );
                        // set current conflict cause to ignored
                        currentCouplerConflictCause = CouplerConflictCauseEnum.IGNORED;
                        break;

                }
            }
            finally {
                // Runs even when an action throws, so a failed action still wakes the thread
                // blocked in waitForConflictResolution instead of letting it sit out the full
                // timeout.
                stopWaitingForConflictResolution();
            }
        }
        // resolve conflict must return the current coupler status
        return currentCouplerConflictCause;
    }

    private void setCouplerFound() {
        isUsingCoupler = true;
        couplerService.setCouplerAvailable( true );
        currentCouplerConflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
        // postEvent returns before handlers run, so listeners may see this event after the caller
        // has moved on.
        eventAdmin.postEvent( new Event( "com/welvera/knxng/services/coupler/FOUND", new HashMap<String, Object>() ) );
    }

    /**
     * Stops waiting for the conflict resolution and wakes up the waiting thread.
     */
    private void stopWaitingForConflictResolution() {
        synchronized (lockWaitingForConflictResolution) {
            isWaitingForConflictResolution = false;
            lockWaitingForConflictResolution.notifyAll();
        }
    }

    /**
     * Writes the coupler configuration to the coupler on bus.
     * 
     * @throws KnxCouplerException
     *             if error during the request
     */
    private void updateCouplerOnBus() throws KnxCouplerException {
        final Request requestDiscover = CouplerRequestFactory.createWriteCouplerRequest();
        try {
            // process the write coupler request synchronously
            final Event eventResponse = requestManager.processRequestSynchronously( requestDiscover );
            // verify that the response to the request is OK
            if (eventResponse.getTopic().equals( "com/welvera/knxng/services/requestEvent/Request/ERROR" )) {
                throw new KnxCouplerException( "Error while writing coupler configuraiton to bus",
                            KnxCommunicationExceptionCode.COMMUNICATOR_ERROR );
            }
        }
        catch (final RequestResponseException e) {
            throw new KnxCouplerException( "Error while writing coupler configuraiton to bus", e,
                        KnxCommunicationExceptionCode.COMMUNICATOR_ERROR );
        }
    }

    /**
     * Replace the serial number into translations with the new relearned serial number, store the modified
     * configuration and send a replaced coupler event.
     * 
     * @throws KnxCouplerException 
     *             if the coupler configuration cannot be stored
     */
    private void replaceSerialNumberIfCouplerChangedOnBus() throws KnxCouplerException {
        // Nothing is replaced when either configuration is missing or the device reported no
        // serial number.
        if (persistedCoupler != null && relearnedCoupler != null && relearnedCoupler.getSerialNumber() != null) {
            final SerialNumber newSerialNumber = relearnedCoupler.getSerialNumber();
            final SerialNumber oldSerialNumber = persistedCoupler.getSerialNumber();
            // if the relearned Serial number is different from the Serial Number of the conf then replace into translations
            if (!newSerialNumber.equals( oldSerialNumber )) {
                // The serial number and translations change before the configuration is stored.
                // The replaced event is posted only after storing succeeds.
                persistedCoupler.setSerialNumber( newSerialNumber );
                modifyTranslationsSerialNumber( newSerialNumber, oldSerialNumber );
                couplerService.setCoupler( persistedCoupler );
                launchReplacedCouplerEvent( newSerialNumber, oldSerialNumber );
            }
        }
    }

    /**
     * Modify the serial number into translations, do not write into DS, only modify the persistedCoupler field.
     * 
     * @param newSerialNumber
     *            the new serial number
     * @param oldSerialNumber
     *            the serial number to replace
     */
    private void modifyTranslationsSerialNumber( final SerialNumber newSerialNumber, final SerialNumber oldSerialNumber ) {
        final Map<ExtendedGroupAddress, GroupAddress> translations = persistedCoupler.getTranslations();
        // Iterates a copy so that keys can be removed from and added to the live map inside the
        // loop. Example: the key (address A, old SN) becomes (address A, new SN), mapped to the
        // same group address; keys carrying any other serial number are left as they are.
        for (final Entry<ExtendedGroupAddress, GroupAddress> translation : new HashMap<ExtendedGroupAddress, GroupAddress>(
                    translations ).entrySet()) {
            if (translation.getKey().getSerialNumber().equals( oldSerialNumber )) {
                translations.remove( translation.getKey() );
                translations.put( new ExtendedGroupAddress( translation.getKey().getAddress(), newSerialNumber ), translation.getValue() );
            }
        }
    }

    /**
     * When the serial number is replaced then an event is launched to inform other bundles.
     * 
     * @param newSerialNumber
     *            the new serial number
     * @param oldSerialNumber
     *            the replaced serial number
     */
    private void launchReplacedCouplerEvent( final SerialNumber newSerialNumber, final SerialNumber oldSerialNumber ) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put( "oldSerialNumber", oldSerialNumber );
        properties.put( "newSerialNumber", newSerialNumber );
        final Event event = new Event( "com/welvera/knxng/services/coupler/REPLACED", properties );
        eventAdmin.postEvent( event );
    }

    /**
     * This method intialises the coupler Discovery by queueing a discover request, then waits until the discovery
     * timer has processed the collected L_Data_cEMI frames or the timeout expires.
     */
    private void discoverCouplers() {
        // during the process, if there is a request to stop discovery then returns
        if (isDiscoveryInterrupted) {
            return;
        }
        logger.debug( "Start Coupler Discovery" );
        try {
            // The request is only queued. The end of discovery is signalled through
            // stopCouplerDiscovery. If queuing fails there is no wait, and the conflict is
            // evaluated on an empty list.
            requestManager.addRequest( CouplerRequestFactory.createDiscoverCouplerRequest() );
            waitCouplerDiscoveryFinishes();
        }
        catch (final RequestResponseException e) {
            logger.error( "coupler discovery request cannot be added to queue. Coupler discovery aborted", e );
        }
    }

    private void waitCouplerDiscoveryFinishes() {
        // The deadline is fixed before the lock is taken. On timeout the run goes on with whatever
        // couplers stopCouplerDiscovery has added, possibly none, and none evaluates as no coupler
        // on bus.
        final DateTime timeout = DateTime.now().plusMinutes( COUPLER_DISCOVERY_TIMEOUT_MIN );
        synchronized (lockCouplerDiscovery) {
            while (!isDiscoveryOver && DateTime.now().isBefore( timeout )) {
                try {
                    lockCouplerDiscovery.wait( WAITING_STEP_MS );
                }
                catch (final InterruptedException e) {
                    logger.error( "Error while wait for end coupler Discovery" );
                }
            }
            if (!isDiscoveryOver) {
                logger.error( "coupler discovery cannot be completed in {} minutes", COUPLER_DISCOVERY_TIMEOUT_MIN );
            }
        }
    }

    /**
     * Add a coupler into the couplers list if the frame comes from an address a coupler may have and the device is
     * confirmed as a coupler by its DD2. Other devices are not added into the list.
     * 
     * @param event
     *            L_Data_cEMI message from a Coupler
     * @param couplers
     *            the collection of couplers
     */
    private void addCouplerFromEvent( final Event event, final Collection<Entry<Coupler, IndividualAddress>> couplers ) {
        // Expects an L_Data_cEMI under the frame property; any other value makes the cast throw.
        final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty( "frame" );

        // verify that the frame is from a coupler
        final boolean addressPossible = checkAddressIsOfACoupler( frame.getSource() );
        // The serial number is bytes 4 to 9 of the long data, six bytes in all. copyOfRange pads
        // with zero bytes when the data is shorter than 10 bytes, and throws when it is shorter
        // than 4.
        final SerialNumber serialNumber = new SerialNumber( Arrays.copyOfRange( frame.getDataLong(), 4, 10 ) );
        // A serial number already accepted as a coupler is skipped, so later frames from the same
        // coupler are not addressed again. Devices rejected by the DD2 check are not recorded and
        // are examined again for each of their frames.
        final boolean couplerAlreadyFound = checkCouplerAlreadyFound( couplers, serialNumber );

        if (addressPossible && !couplerAlreadyFound) {
            // The source address is kept so it can be written back to a device rejected by the DD2
            // check, and it is stored next to an accepted coupler.
            final IndividualAddress originalAddress = new IndividualAddress( frame.getSource() );
            IndividualAddress couplerAddress = null;
            // The device keeps the coupler address only if it is the sole serial number seen there
            // across all received frames. Otherwise it gets a generated RF_TEMP address before its
            // DD2 is read at that address.
            if (isUnique1500( serialNumber )) {
                // if the coupler is the only one at the coupler address then keep it
                couplerAddress = IndividualAddressConstants.COUPL_ADDRESS;
            }
            else {
                // if coupler not unique then set it to a temporary RF address
                couplerAddress = addressCoupler( serialNumber, couplerAddress );
            }

            // verify that the coupler is a coupler from dd2
            if (checkDD2( serialNumber, couplerAddress )) {
                final Coupler coupler = new Coupler( couplerAddress, serialNumber );
                couplers.add( Maps.immutableEntry( coupler, originalAddress ) );
                logger.info( "Coupler added to the list of possible couplers :" + coupler.getAddress().toString() + " - sn: "
                            + coupler.getSerialNumber().toString() );
            }
            else if (!IndividualAddressConstants.COUPL_ADDRESS.equals( originalAddress )) {
                // the device is not a coupler, revert setting the address
                // because it could be used for another device
                revertCouplerAddress( serialNumber, originalAddress, couplerAddress );
            }
        }
    }

    /** Is it only a coupler at the coupler address during discovery ? */
    private boolean isUnique1500( final SerialNumber serialNumber ) {
        boolean isUnique1500 = false;
        // Scans every received frame. Any other serial number seen at the coupler address returns
        // false at once; true needs at least one frame of this serial number at that address.
        for (final Event event : eventListener.getEventsReceived()) {
            final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty( "frame" );
            final IndividualAddress address = new IndividualAddress( frame.getSource() );
            final SerialNumber sn = new SerialNumber( Arrays.copyOfRange( frame.getDataLong(), 4, 10 ) );
            // if we receive a SN different from current SN which is at the coupler address exit
            if (!serialNumber.equals( sn ) && IndividualAddressConstants.COUPL_ADDRESS.equals( address )) {
                return false;
            }
            // if SN is the current SN and is at the coupler address
            else if (serialNumber.equals( sn ) && IndividualAddressConstants.COUPL_ADDRESS.equals( address )) {
                isUnique1500 = true;
            }
        }
        return isUnique1500;
    }

    /**
     * Reads the DD2 of the device to check that it is a coupler.
     * 
     * @param serialNumber
     *            the serial number of the device
     * @param couplerAddress
     *            the address of the device
     * @return true if the DD2 is the one of a coupler
     */
    private boolean checkDD2( final SerialNumber serialNumber, final IndividualAddress couplerAddress ) {
        boolean isDD2Correct = false;
        final byte[] dd2ByteArray = readDd2( serialNumber, couplerAddress );
        if (dd2ByteArray != null) {
            final DD2 dd2 = new DD2( dd2ByteArray );
            // Accepts exactly two manufacturer and device type pairs. Any other pair, or a DD2
            // that could not be read, means the device is not taken as a coupler.
            isDD2Correct = 9 == dd2.getProductCatalogReference().getManufacturer()
                        && 8330 == dd2.getProductCatalogReference().getDeviceType();
            isDD2Correct |= 6 == dd2.getProductCatalogReference().getManufacturer()
                        && -8191 == dd2.getProductCatalogReference().getDeviceType();
        }
        return isDD2Correct;
    }

    /**
     * Writes the original address back into the device and releases the temporary address.
     * 
     * @param serialNumber
     *            the serial number of the device
     * @param originalAddress
     *            the address to restore
     * @param couplerAddress
     *            the temporary address to release
     */
    private void revertCouplerAddress( final SerialNumber serialNumber, final IndividualAddress originalAddress,
                final IndividualAddress couplerAddress ) {
        try {
            // The temporary address is released only after the original address has been written
            // back. If that write fails, the temporary address stays reserved.
            individualAddressService.writeAddress( serialNumber, originalAddress );
            individualAddressRepository.removeAddress( IndividualAddressRange.RF_TEMP, couplerAddress );
        }
        catch (final AddressingException e) {
            logger.error( "Could not write the address in a product with SN {}. Aborting.", serialNumber, e );
        }
    }

    /**
     * @param serialNumber
     *            the serial number of the device, used for logging
     * @param couplerAddress
     *            the address of the device
     * @return the DD2 of the device, null if it cannot be read
     */
    private byte[] readDd2( final SerialNumber serialNumber, final IndividualAddress couplerAddress ) {
        byte[] dd2ByteArray = null;
        try {
            dd2ByteArray = dd2Service.readDD2( couplerAddress );
        }
        catch (final DDReaderException e) {
            logger.error( "Could not read the DD2 of a product with SN {}. Aborting.", serialNumber, e );
        }
        return dd2ByteArray;
    }

    /**
     * Writes a generated temporary RF address into the device.
     * 
     * @param serialNumber
     *            the serial number of the device
     * @param couplerAddress
     *            the current coupler address
     * @return the generated address
     */
    private IndividualAddress addressCoupler( final SerialNumber serialNumber, IndividualAddress couplerAddress ) {
        try {
            // The incoming address is replaced by a freshly generated RF_TEMP address. If writing
            // it to the device fails, the address is handed back to the RF_TEMP range.
            couplerAddress = individualAddressRepository.generateAddress( IndividualAddressRange.RF_TEMP );
            individualAddressService.writeAddress( serialNumber, couplerAddress );
        }
        catch (final AddressingException e) {
            logger.error( "Could not write the address in a product with SN {}. Aborting.", serialNumber, e );
            individualAddressRepository.removeAddress( IndividualAddressRange.RF_TEMP, couplerAddress );
        }
        return couplerAddress;
    }

    /**
     * @param couplers
     *            the couplers already found
     * @param serialNumber
     *            the serial number to look for
     * @return true if a coupler with this serial number is already in the collection
     */
    private boolean checkCouplerAlreadyFound( final Collection<Entry<Coupler, IndividualAddress>> couplers,
                final SerialNumber serialNumber ) {
        for (final Entry<Coupler, IndividualAddress> entry : couplers) {
            final Coupler couplerToTest = entry.getKey();
            if (couplerToTest.getSerialNumber().equals( serialNumber )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Send a read coupler configuration to check if the coupler on bus is empty
     * 
     * @return true if the coupler on bus is empty
     * @throws KnxCouplerException
     *             if an error occured while reading the coupler configuration
     */
    private boolean isCouplerOnBusEmpty() throws KnxCouplerException {
        // Reads the configuration at the address set by addressTheFirstCoupler.
        final Request requestDiscover = CouplerRequestFactory.createRelearnConfigurationCouplerRequest( discoveredCoupler.getAddress(),
                    discoveredCoupler.getSerialNumber() );
        try {
            final Event eventResponse = requestManager.processRequestSynchronously( requestDiscover );
            // Only a FINISHED response is accepted; any other topic ends in a KnxCouplerException.
            if (eventResponse.getTopic().equals( "com/welvera/knxng/services/requestEvent/Request/FINISHED" )) {
                final Map<String, Object> responseProperties = (Map<String, Object>) eventResponse
                            .getProperty( "responseProperties" );
                // Kept in relearnedCoupler for isSameConf and for the RELEARN and REPLACE actions
                // of resolveConflict.
                relearnedCoupler = (CouplerConfiguration) responseProperties.get( "couplerConfiguration" );
                // PIN Code is 0
                return Arrays.equals( relearnedCoupler.getInstallPinCode(), KnxCommunicationConstants.EMPTY_PIN_CODE )
                            // KNX address is same as serial number (default)
                            && Arrays.equals( relearnedCoupler.getDomainAddress(), discoveredCoupler.getSerialNumber().getBytes() );
            }
            throw new KnxCouplerException( "Error while getting confguration version", KnxCommunicationExceptionCode.COMMUNICATOR_ERROR );
        }
        catch (final RequestResponseException e) {
            throw new KnxCouplerException( "Error while getting confguration version", e,
                        KnxCommunicationExceptionCode.COMMUNICATOR_ERROR );
        }
    }

    /**
     * 
     * There is no conflict iff:
     * <UL>
     * <LI>Install pin code and domain address are identical between relearnedCoupler and persistedCoupler
     * <LI>The serial number of the translations is the relearned one or the default one
     * <UL/>
     * 
     * @return true if the relearned and persisted configurations are identical
     */
    private boolean isSameConf() {
        final SerialNumber oldSerialNumber = persistedCoupler.getSerialNumberFromTranslations();
        // Translations that carry the default serial number match any relearned serial number.
        return Arrays.equals( relearnedCoupler.getInstallPinCode(), persistedCoupler.getInstallPinCode() )
                    && Arrays.equals( relearnedCoupler.getDomainAddress(), persistedCoupler.getDomainAddress() )
                    && (relearnedCoupler.getSerialNumber().equals( oldSerialNumber ) || oldSerialNumber
                                .equals( KnxCouplerConstants.DEFAULT_SERIAL_NUMBER ));
    }

    /**
     * Reset all couplers in the collection except Coupler used at COUPL_ADDRESS
     * 
     * @param couplers
     *            the discovered couplers with their original addresses
     */
    private void resetOtherCouplers( final Collection<Entry<Coupler, IndividualAddress>> couplers ) {
        for (final Entry<Coupler, IndividualAddress> entry : couplers) {
            // The coupler already at the coupler address keeps it; every other discovered coupler
            // is written back to the RF factory address.
            if (!IndividualAddressConstants.COUPL_ADDRESS.equals( entry.getKey().getAddress() )) {
                // address the coupler at the RF factory address
                try {
                    individualAddressService.writeAddress( entry.getKey().getSerialNumber(), IndividualAddressConstants.RF_FACTORY_ADDRESS );
                    logger.info( "The coupler at address {} with serial number {} was adressed at {}",
                                new Object[] {
                                    entry.getValue(), entry.getKey().getSerialNumber(), IndividualAddressConstants.RF_FACTORY_ADDRESS
                                } );
                }
                catch (final AddressingException e) {
                    logger.error( "The coupler {} could not be reset at address {}",
                        entry.getKey().getSerialNumber(), IndividualAddressConstants.RF_FACTORY_ADDRESS, e );
                }
            }
        }
    }

    /**
     * Addresses the first coupler in the collection to the address IndividualAddressConstants.COUPL_ADDRESS
     * 
     * @param couplers
     *            A collection of Couplers and their original Addresses
     * @return the coupler just addressed, null if it could not be addressed
     */
    private Coupler addressTheFirstCoupler( final Collection<Entry<Coupler, IndividualAddress>> couplers ) {
        // Precondition: the collection is not empty, otherwise iterator().next() throws
        // NoSuchElementException. It is only reached with exactly one entry.
        final Entry<Coupler, IndividualAddress> lCouplerEntry = couplers.iterator().next();
        final Coupler coupler = lCouplerEntry.getKey();
        // The stored address changes only after the write to the device succeeds. A failed write
        // returns null and leaves the entry at its old address.
        if (!IndividualAddressConstants.COUPL_ADDRESS.equals( coupler.getAddress() )) {
            // address coupler with the coupler address
            try {
                if (!IndividualAddressConstants.COUPL_ADDRESS.equals( coupler.getAddress() )) {
                    individualAddressService.writeAddress( coupler.getSerialNumber(), IndividualAddressConstants.COUPL_ADDRESS );
                }
                // set coupler with the new address
                coupler.setAddress( IndividualAddressConstants.COUPL_ADDRESS );
            }
            catch (final AddressingException e) {
                logger.error( "Error while addressing the coupler {} at address {}",
                    coupler, IndividualAddressConstants.COUPL_ADDRESS, e );
                return null;
            }
        }
        return coupler;
    }

    /**
     * Check that the source address is one a coupler may have
     * 
     * @param source
     *            , the Individual Address of the source of the frame;
     * @return <code>true</code> if the source is a factory address, the coupler address or in the temporary RF range.
     *         <code>false</code> otherwise
     */
    private boolean checkAddressIsOfACoupler( final int source ) {
        final IndividualAddress addr = new IndividualAddress( source );
        final Collection<IndividualAddress> possibleSingleAddresses = new HashSet<IndividualAddress>();
        possibleSingleAddresses.add( IndividualAddressConstants.RF_FACTORY_ADDRESS );
        possibleSingleAddresses.add( IndividualAddressConstants.TP_FACTORY_ADDRESS );
        possibleSingleAddresses.add( IndividualAddressConstants.COUPL_ADDRESS );

        // && binds tighter than ||: the source matches when it is one of the three fixed addresses
        // or lies in the temporary RF range, both bounds included.
        return possibleSingleAddresses.contains( addr ) || IndividualAddressConstants.LOWER_BOUND_TEMP_RF.intValue() <= source
                    && IndividualAddressConstants.UPPER_BOUND_TEMP_RF.intValue() >= source;
    }

    public void timer( final int timerId ) {
        // Id 0 ends a discovery and id 1 runs a keep-alive; any other id is only logged.
        switch (timerId) {
            // coupler discovery timer
            case 0:
                stopCouplerDiscovery();
                break;
            // coupler keep alive timer
            case 1:
                startCouplerKeepAlive();
                break;
            default:
                logger.error( "Unknown timer id {}. Nothing done", timerId );
                break;
        }
    }

    /**
     * Start keep alive coupler, and do special coupler configuration
     */
    private void startCouplerKeepAlive() {
        // Skipped after the user chose to ignore the coupler; a full reset sets isUsingCoupler
        // back to true.
        if (isUsingCoupler) {
            try {
                // true keeps the current conflict cause across the reset, and skips the run when
                // the consumer manager is busy.
                addressCoupler( true );
            }
            catch (final KnxCouplerException e) {
                logger.error( "Problem detected when using the keep alive coupler", e );
            }
        }
    }

    /**
     * Ends the coupler discovery: stops listening, adds the couplers from the received events and notifies the
     * waiting thread.
     */
    private void stopCouplerDiscovery() {
        logger.debug( "coupler Discovery Timer End" );
        // lock during the adding of couplers and notifications
        synchronized (lockCouplerDiscovery) {
            eventListener.stopListening();
            for (final Event event : eventListener.getEventsReceived()) {
                addCouplerFromEvent( event, discoveredCouplers );
            }
            isDiscoveryOver = true;
            lockCouplerDiscovery.notifyAll();
        }
    }

    public void sendCurrentStatus() {
        final Map<String, Object> properties = new HashMap<String, Object>();
        // With no current cause, the event carries no properties.
        if (currentCouplerConflictCause != null) {
            properties.put( COUPLER_STATUS, currentCouplerConflictCause.getIntValue() );
            properties.put( COUPLER_STATUS_STRING, currentCouplerConflictCause.name() );
        }
        // COUPLER_STATUS is both the topic and the key of the integer value.
        final Event installationEvent = new Event( COUPLER_STATUS, properties );
        eventAdmin.sendEvent( installationEvent );
    }

    @Override
    public void startListening() {
        eventListener.startListening();
    }

    @Override
    public void startPeriodicDiscovery() {
        // Keep-alive notifications arrive through timer() with id 1. The first discovery then runs
        // on the calling thread and blocks it until discovery and any wait for the user are over.
        timer.addNotifyListener( this, 1, 1, 30000, 1 );
        // This is the only path that clears isDiscoveryInterrupted, which starts as true. Until it
        // runs, addressCoupler and every discovery step return without doing anything.
        firstCouplerDiscovery();
    }

    @Override
    public void stopDiscovery() {
        // Set first so that a run in progress returns at its next interrupted check. The next two
        // calls wake a thread waiting for discovery and a thread waiting for the user.
        isDiscoveryInterrupted = true;
        stopCouplerDiscovery();
        stopWaitingForConflictResolution();
        // Removes both timer ids handled in timer(): 0 for the discovery end and 1 for keep-alive.
        timer.removeListener( this, 0 );
        timer.removeListener( this, 1 );
    }

    protected void doHandleEvent( final Event event ) {
        String topic = event.getTopic();
        switch (topic) {
            // A factory reset clears the conflict cause and sets isUsingCoupler back to true, so
            // the next keep-alive evaluates from scratch.
            case "resetFactoryCouplerStart":
                // coupler daemon is doing a reset to factory start procedure
                reset();
                break;
            default:
                logger.warn( "no action for event topic {}", event.getTopic() );
                break;
        }
    }

    /**
     * Runs the first coupler discovery
     */
    private void firstCouplerDiscovery() {
        // at the first call, allow coupler timers to execute discovery
        isDiscoveryInterrupted = false;
        try {
            // prevent another coupler configuration from starting meanwhile
            isCouplerConfigurationInProgress = true;
            reset( false );
            discoverCouplers();
            manageConflict();
        }
        catch (final KnxCouplerException e) {
            logger.error( "error while managing coupler conflict", e );
            return;
        }
        finally {
            isCouplerConfigurationInProgress = false;
        }
    }

    /**
     * The last bound instance replaces any earlier one.
     */
    protected void bindIndividualAddressService( final IndividualAddressService individualAddressService ) {
        this.individualAddressService = individualAddressService;
    }

    /**
     * Sets the Individual Address Service to <b>null</b> when unbinding.
     * 
     * @param service
     *            the service to unbind.
     */
    protected void unbindIndividualAddressService( final IndividualAddressService service ) {
        // Clears the field only when the unbound instance is the one held, so unbinding a replaced
        // service does not drop the one bound after it.
        if (individualAddressService == service) {
            individualAddressService = null;
        }
    }

    protected void bindIndividualAddressRepository( final IndividualAddressRepository individualAddressRepository ) {
        this.individualAddressRepository = individualAddressRepository;
    }

    /**
     * Sets the Individual Address Repository to <b>null</b> when unbinding.
     * 
     * @param repository
     *            the service to unbind.
     */
    protected void unbindIndividualAddressRepository( final IndividualAddressRepository repository ) {
        if (individualAddressRepository == repository) {
            individualAddressRepository = null;
        }
    }

    protected void bindKnxMediaService( final KnxMediaService knxMediaService ) {
        this.knxMediaService = knxMediaService;
    }

    /**
     * Sets the KNXMediaService to <b>null</b> when unbinding.
     * 
     * @param service
     *            the service to unbind.
     */
    protected void unbindKnxMediaService( final KnxMediaService service ) {
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }

    protected void bindDd2Service( final DD2ReaderService dd2Service ) {
        this.dd2Service = dd2Service;
    }

    /**
     * Sets the DD2ReaderService to <b>null</b> when unbinding.
     * 
     * @param service
     *            the service to unbind.
     */
    protected void unbindDd2Service( final DD2ReaderService service ) {
        if (dd2Service == service) {
            dd2Service = null;
        }
    }

    protected void bindCouplerService( final KnxCouplerService couplerService ) {
        this.couplerService = couplerService;
    }

    /**
     * Sets the CouplerService to <b>null</b> when unbinding.
     * 
     * @param service
     *            the service to unbind.
     */
    protected void unbindCouplerService( final KnxCouplerService service ) {
        if (couplerService == service) {
            couplerService = null;
        }
    }

    /**
     * Sets the EventAdmin to <b>null</b> when unbinding.
     * 
     * @param admin
     *            the service to unbind.
     */
    protected void unbindEventAdmin( final EventAdmin admin ) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    /**
     * Sets the EventAdmin when a new one is found.
     * 
     * @param eventAdmin
     *            the service to bind.
     */
    protected void bindEventAdmin( final EventAdmin eventAdmin ) {
        this.eventAdmin = eventAdmin;
    }

    protected void bindRequestManager( final RequestManager requestManager ) {
        this.requestManager = requestManager;
    }

    protected void unbindRequestManager( final RequestManager manager ) {
        if (requestManager == manager) {
            requestManager = null;
        }
    }

    protected void bindTimer( final Timer timer ) {
        this.timer = timer;
    }

    protected void unbindTimer( final Timer timer ) {
        if (this.timer == timer) {
            this.timer = null;
        }
    }

    protected void bindConsumerManager( final ConsumerManager consumerManager ) {
        this.consumerManager = consumerManager;
    }

    protected void unbindConsumerManager( final ConsumerManager manager ) {
        if (consumerManager == manager) {
            consumerManager = null;
        }
    }

    protected void bindCouplerSessionManager( final CouplerSessionManager couplerSessionManager ) {
        this.couplerSessionManager = couplerSessionManager;
    }

    protected void unbindCouplerSessionManager( final CouplerSessionManager manager ) {
        if (couplerSessionManager == manager) {
            couplerSessionManager = null;
        }
    }

    protected void bindThreadPoolManager( final ThreadPoolManager threadPoolManager ) {
        this.threadPoolManager = threadPoolManager;
    }

    protected void unbindThreadPoolManager( final ThreadPoolManager manager ) {
        if (threadPoolManager == manager) {
            threadPoolManager = null;
        }
    }
}
