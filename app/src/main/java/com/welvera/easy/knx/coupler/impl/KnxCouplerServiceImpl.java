/*
 * Manages one KNX RF coupler as an OSGi component: it keeps the coupler, its stored configuration
 * (install pin code, domain address and a map from RF extended group addresses to TP group
 * addresses) and an availability flag, and it sends property writes and reads to the coupler
 * through knxCommunicator. Translations are edited in the stored map and saved through
 * couplerConfigurationPersistence, and they reach the coupler only through the write, remove and
 * bulk-load calls. Filtering is a paired sequence: configureFilters merges filters and switches
 * bus routing options on once, and configureFiltersEnd switches them back and wakes threads
 * blocked in waitForFilterEnd. Device addressing uses writeDoACommand followed by readDoAResponse,
 * which polls the coupler until records are reported. Availability is set by setCoupler,
 * loadFromPersistence and setCouplerAvailable, and cleared by factory-reset events and
 * deleteCoupler.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.TranslationModeEnum;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerConfigurationPersistence;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilter;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.services.address.DD2ReaderService;
import com.welvera.easy.services.address.IndividualAddressService;
import com.welvera.easy.services.relearning.ProductSNReaderService;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The Knx RF Coupler service implements what a RF coupler is capable of, such as configuration, discovery of connected device, etc.
 * </p>
 */
@Component
@Service
public class KnxCouplerServiceImpl extends AbstractAsyncEventHandler implements KnxCouplerService {

    /**
     * A single shared instance is thrown by every guard that uses it, so its stack trace is the
     * one captured when the class was initialised, not the one of the failing call.
     */
    private static final KnxCouplerException KNX_COUPLER_EXCEPTION = new KnxCouplerException("The coupler doesn't exist.",
	    KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
    private static final String ERROR_MSG_FILTER = "Could not setup properly the filters";
    /**
     * Upper bound of each wait on filterSync in waitForFilterEnd before activeFilter is checked
     * again.
     */
    private static final long WAITING_FOR_FILTER_END_TIMEOUT_MS = 1000;
    /**
     * Extra pause after each wait in waitForFilterEnd, taken before the loop checks activeFilter
     * again.
     */
    private static final long WAITING_FOR_COUPLER_INACTIVITY_MS = 1000;
    /**
     * Default sleep before each size poll in readDoAResponse().
     */
    private static long DOA_READ_WAIT_TIME = 1000;
    /**
     * Default total polling budget of readDoAResponse(); divided by DOA_READ_WAIT_TIME it sets the
     * number of extra polls.
     */
    private static long WAIT_TIME_RF = KnxCommunicationConstants.MAX_WAIT_TIME_RF;
    /**
     * Pause taken before every DoA command write.
     */
    private static long DOA_WRITE_WAIT_TIME = 2000;
    /**
     * Property key under which the couplerAvailableChanged event carries the current availability
     * as a Boolean.
     */
    private static String AVAILABLE = "available";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    KnxCommunicator knxCommunicator;

    @Reference
    IndividualAddressService individualAddressService;

    @Reference
    ProductSNReaderService productSNReaderService;

    @Reference
    DD2ReaderService dd2ReaderService;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    private CouplerConfigurationPersistence couplerConfigurationPersistence;

    /**
     * Holds the coupler's individual address and serial number; many methods dereference it
     * without a check and need setCoupler or loadFromPersistence to have run first.
     */
    private Coupler coupler = null;

    /**
     * Persisted settings for the coupler; the translation methods read and change its map in
     * place.
     */
    private CouplerConfiguration couplerConfiguration = null;

    /**
     * Guards the writes in writeTranslationInCoupler, removeTranslation and the filter methods.
     */
    private boolean couplerAvailable = false;

    /**
     * Union of all filters requested since the last configureFiltersEnd; non-null means a filter
     * session is open, which is what waitForFilterEnd waits on.
     */
    private RfFilter activeFilter = null;
    /**
     * These four flags record which options were really written to the coupler, so a repeated
     * configureFilters does not write them again and configureFiltersEnd reverts only what was
     * switched on.
     */
    private boolean systemBroadcastAllowed = false;
    private boolean p2pBroadcastRouted = false;
    private boolean groupMulticastRoute = false;
    private boolean localizationMode = false;
    /**
     * Registration of this object as an EventHandler, kept so deactivate can remove it.
     */
    private ServiceRegistration registerService = null;

    /**
     * Monitor used only to signal that activeFilter was cleared; the filter methods themselves
     * synchronize on this instance instead.
     */
    private final Object filterSync = new Object();

    /**
     * Registers this component for the three factory-reset topics; the null check keeps a second
     * activation on the same instance from registering twice.
     */
    @Activate
    protected void activate(BundleContext bc) {
        if (registerService == null) {
            Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
            dict.put("event.topics", new String[] { "resetFactoryCouplerStart", "resetFactoryCouplerFail",
                    "resetFactoryCouplerDone" });
            registerService = bc.registerService(EventHandler.class.getName(), this, dict);
        }
    }

    /**
     * The start topic is subscribed but ignored; done and fail both end availability, and the
     * event is sent even when the flag was already false.
     */
    public void doHandleEvent(Event event) {
        String eventTopic = event.getTopic();
        if ("resetFactoryCouplerDone".equals(eventTopic) || "resetFactoryCouplerFail".equals(eventTopic)) {
            // on reset coupler factory, let's set coupler is no more availbale
            couplerAvailable = false;
            sendCouplerAvailableChanged();
        }
    }

    /**
     * EventAdmin.sendEvent delivers synchronously, so handlers of couplerAvailableChanged run
     * before this method returns.
     */
    private void sendCouplerAvailableChanged() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(AVAILABLE, couplerAvailable);
        Event installationEvent = new Event("couplerAvailableChanged", properties);
        eventAdmin.sendEvent(installationEvent);
    }

    /**
     * Only the coupler reference is dropped; the stored configuration and the availability flag
     * keep their values.
     */
    @Deactivate
    protected void deactivate() {
        if (registerService != null) {
            registerService.unregister();
            registerService = null;
        }
        coupler = null;
    }

    /**
     * The coupler counts as connected when the address service reports its fixed individual
     * address as taken.
     */
    public boolean isConnected() {
        return !individualAddressService.isAddressAvailable(IndividualAddressConstants.COUPL_ADDRESS);
    }

    /**
     * Returns a read-only view of the live map, so later edits show through it; with no
     * configuration a new empty map is returned.
     */
    public Map<ExtendedGroupAddress, GroupAddress> getTranslations() {
        if (couplerConfiguration != null) {
            return Collections.unmodifiableMap(couplerConfiguration.getTranslations());
        }
        return new HashMap<>();
    }

    /**
     * Only the stored map is changed and persisted, nothing is sent to the coupler. Putting under
     * an existing RF key replaces its TP address, e.g. RF key mapped to 1/2/3 then set to 1/2/4
     * keeps only 1/2/4. Needs couplerConfiguration to be set.
     */
    public void setTranslation(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) throws KnxCouplerException {
        if (existTranslation(tpAddress, rfAddress)) {
            return;
        }
        couplerConfiguration.getTranslations().put(rfAddress, tpAddress);
        saveConfiguration();
    }

    /**
     * True only when the map exists, has the RF key and maps it to an equal TP address; an
     * identical pair is then not saved again.
     */
    private boolean existTranslation(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) {
        return couplerConfiguration.getTranslations() != null && couplerConfiguration.getTranslations().get(rfAddress) != null
                && couplerConfiguration.getTranslations().get(rfAddress).equals(tpAddress);
    }

    /**
     * Fails fast with the shared exception before any bus traffic when the coupler is not
     * available.
     */
    @Override
    public void writeTranslationInCoupler(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws KnxCouplerException {
        if (!couplerAvailable) {
            throw KNX_COUPLER_EXCEPTION;
        }
        writeTranslation(rfAddress, tpAddress);
    }

    /**
     * The serial-number test matches isTpRfAddress: a translation whose RF address carries the
     * coupler's own serial is flagged to the payload builder as coming from TP.
     */
    private void writeTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws KnxCouplerException {
        boolean isFromTp = rfAddress.getSerialNumber().equals(coupler.getSerialNumber());
        byte[] data = new TranslationDataBuilder().withTpAddress(tpAddress).withRfAddress(rfAddress)
                .withSerialNumber(rfAddress.getSerialNumber()).withTranslationMode(TranslationModeEnum.SET_RF_TRANSLATION)
                .withUseCouplerSN(isFromTp).build();
        // Up to three attempts: the counter is checked as 3, 2 and 1 and becomes 2, 1 and 0;
        // success sets it to -1 to end the loop, and a failure that leaves it at 0 (the third)
        // throws.
        int retries = 3;
        while (retries-- > 0) {
            try {
                knxCommunicator.functionPropertyCommand(coupler.getAddress(), 2, 62, data);
                retries = -1;
            } catch (KnxCommunicatorException e) {
                logger.warn("Error when trying to write a translation" + rfAddress, e,
                        KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
                if (retries == 0) {
                    throw new KnxCouplerException("Could not add a new translation with the TP group address " + tpAddress
                            + " and RF group address " + rfAddress, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
                }
            }
        }
    }

    /**
     * Sends the delete command once, without retries, and leaves the stored map unchanged; the
     * single-argument overload updates the stored side.
     */
    @Override
    public void removeTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws KnxCouplerException {
        if (!couplerAvailable) {
            throw KNX_COUPLER_EXCEPTION;
        }
        boolean isFromTp = rfAddress.getSerialNumber().equals(coupler.getSerialNumber());
        byte[] data = new TranslationDataBuilder().withTpAddress(tpAddress).withRfAddress(rfAddress)
                .withSerialNumber(rfAddress.getSerialNumber()).withTranslationMode(TranslationModeEnum.DELETE_RF_TRANSLATION)
                .withUseCouplerSN(isFromTp).build();
        try {
            knxCommunicator.functionPropertyCommand(coupler.getAddress(), 2, 62, data);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not remove a translation with the TP group address " + tpAddress
                    + " and RF group address " + rfAddress, e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Local counterpart of the removal: drops the RF key from the stored map and persists, with no
     * bus traffic and no effect when no configuration exists.
     */
    public void removeTranslation(ExtendedGroupAddress groupAddress) throws KnxCouplerException {
        if (couplerConfiguration == null) {
            return;
        }
        couplerConfiguration.getTranslations().remove(groupAddress);
        saveConfiguration();
    }

    /**
     * The coupler's table is cleared before the stored map, so a bus failure throws before the
     * stored translations are touched. It relies on couplerConfiguration being set whenever
     * coupler is.
     */
    public void removeAllTranslations() throws KnxCouplerException {
        if (coupler != null) {
            removeAllTranslationsKnxOnly();
            couplerConfiguration.getTranslations().clear();
            saveConfiguration();
        }
    }

    /**
     * Clears the coupler's whole translation table without touching the stored map; does nothing
     * when no coupler is set.
     */
    public void removeAllTranslationsKnxOnly() throws KnxCouplerException {
        if (coupler != null) {
            byte[] data = new TranslationDataBuilder().withTranslationMode(TranslationModeEnum.DELETE_ALL_RF_TRANSLATIONS)
                    .build();
            try {
                knxCommunicator.functionPropertyCommand(coupler.getAddress(), 2, 62, data);
            } catch (KnxCommunicatorException e) {
                throw new KnxCouplerException("Could not remove All the translations", e,
                        KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
            }
        }
    }

    /**
     * Uses the stored translations; returns null when no configuration exists.
     */
    public GroupAddress getFirstTranslation(GroupAddress groupAddress) {
        if (couplerConfiguration != null) {
            return getFirstTranslation(couplerConfiguration.getTranslations(), groupAddress);
        }
        return null;
    }

    /**
     * One mapping is returned whatever its direction; with several, the first one carrying the
     * coupler's serial number wins, and if none does the result is null. The loop casts each
     * mapping to ExtendedGroupAddress.
     */
    public GroupAddress getFirstTranslation(Map<ExtendedGroupAddress, GroupAddress> translations, GroupAddress address) {
        Collection<GroupAddress> mappings = CollectionUtils.getMappings(translations, address);

        if (CollectionUtils.isNullOrEmpty(mappings)) {
            return null;
        } else {
            if (mappings.size() == 1) {
                return mappings.iterator().next();
            } else {
                // Applying the filter
                for (GroupAddress groupAddress : mappings) {
                    if (isTpRfAddress((ExtendedGroupAddress) groupAddress)) {
                        return groupAddress;
                    }
                }
                logger.debug("more than one translation for TP address {} and no Tp to RF translation available", address);
                return null;
            }
        }
    }

    /**
     * Unlike getFirstTranslation, the count does not matter: the first TP-to-RF mapping is
     * returned, or null when there is none.
     */
    public ExtendedGroupAddress getTpToRfTranslation(Map<ExtendedGroupAddress, GroupAddress> translations, GroupAddress tpAddress) {
        Collection<GroupAddress> mappings = CollectionUtils.getMappings(translations, tpAddress);

        if (!CollectionUtils.isNullOrEmpty(mappings)) {
            for (GroupAddress mapping : mappings) {
                if (mapping instanceof ExtendedGroupAddress && isTpRfAddress((ExtendedGroupAddress) mapping)) {
                    return (ExtendedGroupAddress) mapping;
                }
            }
        }
        return null;
    }

    /**
     * Collects every mapping whose serial differs from the coupler's; returns an empty list, never
     * null, when nothing matches.
     */
    public Collection<ExtendedGroupAddress> getRfToTpTranslations(Map<ExtendedGroupAddress, GroupAddress> translations,
            GroupAddress tpAddress) {
        Collection<ExtendedGroupAddress> rfToTpTranslations = new ArrayList<>();
        Collection<GroupAddress> mappings = CollectionUtils.getMappings(translations, tpAddress);

        if (!CollectionUtils.isNullOrEmpty(mappings)) {
            for (GroupAddress mapping : mappings) {
                if (mapping instanceof ExtendedGroupAddress && isRfTpAddress((ExtendedGroupAddress) mapping)) {
                    rfToTpTranslations.add((ExtendedGroupAddress) mapping);
                }
            }
        }
        return rfToTpTranslations;
    }

    /**
     * With no configuration a new empty list is returned rather than null.
     */
    public Collection<GroupAddress> getAllTranslation(GroupAddress groupAddress) {
        if (couplerConfiguration != null) {
            return CollectionUtils.getMappings(couplerConfiguration.getTranslations(), groupAddress);
        }
        return new ArrayList<GroupAddress>();
    }

    /**
     * Each call widens activeFilter; options already switched on by earlier calls are skipped
     * because their flags stay set until configureFiltersEnd.
     */
    @Override
    public synchronized void configureFilters(RfFilter filter) throws KnxCouplerException {
        if (!couplerAvailable) {
            throw new KnxCouplerException("No Couple Available to start filters", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
        }
        // all active filters are kept
        if (activeFilter == null) {
            activeFilter = filter;
        } else {
            activeFilter = new RfFilterBuilder(activeFilter).withFilter(filter).build();
        }

        try {
            // Options are enabled in this order; when one fails, configureFiltersEnd reverts those
            // already enabled and clears the session. If that revert itself throws, its exception
            // propagates instead of the one built below.
            configureSystemBroadcastAllowed();
            configureP2PBroadcastRouted();
            configureGroupMulticastRoute();
            configureLocalizationModeOn();
        } catch (KnxCouplerException | KnxCommunicatorException e) {
            // Attempt a revert to original configuration
            logger.error(ERROR_MSG_FILTER + " before the discovery. Attempting to revert the filters befrore aborting.", e);
            configureFiltersEnd();
            throw new KnxCouplerException(ERROR_MSG_FILTER + " before the discovery.", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Each enable step writes only when its option is still off and the merged filter asks for it,
     * and sets the flag only after the write succeeded, so a failed write is not reverted later.
     */
    private void configureGroupMulticastRoute() throws KnxCouplerException {
        if (!groupMulticastRoute && activeFilter.isGroupMulticastRoute()) {
            configureMulticastMessages(KnxCommunicationConstants.GROUP_MULTICAST_ROUTE);
            groupMulticastRoute = true;
        }
    }

    private void configureP2PBroadcastRouted() throws KnxCouplerException {
        if (!p2pBroadcastRouted && activeFilter.isP2pBroadcastRouted()) {
            configureP2PBroadcastMessages(KnxCommunicationConstants.P2P_BROADCAST_ROUTED);
            p2pBroadcastRouted = true;
        }
    }

    private void configureSystemBroadcastAllowed() throws KnxCouplerException {
        if (!systemBroadcastAllowed && activeFilter.isSystemBroadcastAllowed()) {
            configureSystemBroadcastMessages(KnxCommunicationConstants.SYSTEM_BROADCAST_ALLOWED);
            systemBroadcastAllowed = true;
        }
    }

    private void configureLocalizationModeOn() throws KnxCommunicatorException {
        // activate localization mode
        if (!localizationMode && activeFilter.isLocalizationMode()) {
            // Writes to object 2, property 81 a four-byte value holding the install pin code; it
            // differs from the stop command only in its last byte, and it needs the configuration
            // to be present.
            knxCommunicator.propertyWrite(getCoupler().getAddress(), 2, 81, 1, 1,
                    new byte[] { 0, getInstallPinCode()[0], getInstallPinCode()[1], 0x42 });
            localizationMode = true;
        }
    }

    /**
     * Writes the given value to object 1, property 60 of the coupler; enable and revert pass
     * different constants.
     */
    private void configureSystemBroadcastMessages(byte[] value) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(coupler.getAddress(), 1, 60, 1, 1, value);
        } catch (KnxCommunicatorException e) {
            logger.error(ERROR_MSG_FILTER, e);
            throw new KnxCouplerException(ERROR_MSG_FILTER, e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Reverts localization mode first, then the three routing options. When one revert fails, the
     * later ones are not attempted, yet the finally block still resets every flag and
     * activeFilter.
     */
    @Override
    public synchronized void configureFiltersEnd() throws KnxCouplerException {
        if (!couplerAvailable) {
            throw new KnxCouplerException("No Coupler Available to stop filters",
                    KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
        }
        try {
            // deactivate localization mode
            if (localizationMode) {
                stopLocalizationMode(2);
            }
            // revert what has been activated by the active filter
            if (systemBroadcastAllowed) {
                configureSystemBroadcastMessages(KnxCommunicationConstants.SYSTEM_BROADCAST_BLOCKED);
            }
            if (p2pBroadcastRouted) {
                configureP2PBroadcastMessages(KnxCommunicationConstants.P2P_BROADCAST_BLOCKED);
            }
            if (groupMulticastRoute) {
                configureMulticastMessages(KnxCommunicationConstants.GROUP_MULTICAST_TABLE);
            }
        } catch (KnxCouplerException | KnxCommunicatorException e) {
            logger.error(ERROR_MSG_FILTER + " before the discovery. Attempting to revert the filters befrore aborting.", e);
            throw new KnxCouplerException(ERROR_MSG_FILTER + " before the discovery.", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        } finally {
            systemBroadcastAllowed = false;
            p2pBroadcastRouted = false;
            groupMulticastRoute = false;
            localizationMode = false;
            // activeFilter is cleared under filterSync and waiters are notified, so
            // waitForFilterEnd wakes as soon as the session ends.
            synchronized (filterSync) {
                activeFilter = null;
                filterSync.notifyAll();
            }
        }
    }

    /**
     * Sends the stop command count times; configureFiltersEnd passes 2.
     */
    private void stopLocalizationMode(int count) throws KnxCommunicatorException {
        for (int i = 0; i < count; i++) {
            knxCommunicator.propertyWrite(getCoupler().getAddress(), 2, 81, 1, 1,
                    new byte[] { 0, getInstallPinCode()[0], getInstallPinCode()[1], 0x43 });
        }
    }

    /**
     * Writes the same value to properties 52 and 53 of object 1; if the first write fails, the
     * second is not attempted.
     */
    private void configureP2PBroadcastMessages(byte[] value) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(coupler.getAddress(), 1, 52, 1, 1, value);
            knxCommunicator.propertyWrite(coupler.getAddress(), 1, 53, 1, 1, value);
        } catch (KnxCommunicatorException e) {
            logger.error(ERROR_MSG_FILTER, e);
            throw new KnxCouplerException(ERROR_MSG_FILTER, e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Same pattern for properties 54 and 55; the revert writes GROUP_MULTICAST_TABLE instead of
     * GROUP_MULTICAST_ROUTE.
     */
    private void configureMulticastMessages(byte[] value) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(coupler.getAddress(), 1, 54, 1, 1, value);
            knxCommunicator.propertyWrite(coupler.getAddress(), 1, 55, 1, 1, value);
        } catch (KnxCommunicatorException e) {
            logger.error(ERROR_MSG_FILTER, e);
            throw new KnxCouplerException(ERROR_MSG_FILTER, e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Writes the given bytes to object 0, property 82 at the coupler's address; needs coupler to
     * be set.
     */
    public void configureCouplerDomainAddress(byte[] bytes) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(coupler.getAddress(), 0, 82, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler DomainAddress", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Targets the fixed coupler address constant instead of coupler.getAddress(), so it can run
     * before the coupler object exists.
     */
    public void configureCouplerPinCode(byte[] bytes) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(IndividualAddressConstants.COUPL_ADDRESS, 1, 0xFF, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler pin code ", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }

    }

    /**
     * Writes to object 2 with a property id chosen by the caller.
     */
    public void configureCouplerFilter(int pid, byte[] bytes) throws KnxCouplerException {
        try {
            knxCommunicator.propertyWrite(coupler.getAddress(), 2, pid, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler DomainAddress", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Builds a configuration in memory only; nothing is persisted or sent until it is passed to
     * setCoupler and written to the bus.
     */
    @Override
    public CouplerConfiguration createNewConfiguration(SerialNumber serialNumber) {
        CouplerConfiguration lCouplerConfiguration = new CouplerConfiguration();

        // generate new pincode from random
        byte[] installPinCode = new byte[2];
        // The loop exits only when the two pin bytes match neither reserved constant; each draw
        // uses a fresh SecureRandom.
        while (Arrays.equals(installPinCode, KnxCommunicationConstants.EMPTY_PIN_CODE)
                || (Arrays.equals(installPinCode, KnxCommunicationConstants.TEMPORARY_PINCODE))) {
            // until we found a new value different from EMPTY pin code
            new SecureRandom().nextBytes(installPinCode);
        }
        lCouplerConfiguration.setInstallPinCode(installPinCode);

        // generate domain address
        byte[] domainAddress = new byte[6];
        // Same redraw rule for the six-byte domain address, compared against EMPTY_SERIAL_NUMBER.
        while (Arrays.equals(domainAddress, KnxCommunicationConstants.EMPTY_SERIAL_NUMBER)) {
            new SecureRandom().nextBytes(domainAddress);
        }
        lCouplerConfiguration.setDomainAddress(domainAddress);

        // set serial number of coupler
        lCouplerConfiguration.setSerialNumber(serialNumber);
        return lCouplerConfiguration;
    }

    @Override
    public void saveConfiguration() throws KnxCouplerException {
        try {
            // Stores the current configuration through add; the other store paths in this class
            // use update instead.
            couplerConfigurationPersistence.add(couplerConfiguration);
        } catch (ConfigurationException e) {
            throw new KnxCouplerException("Write to persistent storage in Rf Coupler fails", e,
                    KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
        }
    }

    @Override
    public void deleteCoupler() throws KnxCouplerException {
        try {
            // The persisted entry is removed first; if that fails, the in-memory configuration,
            // coupler and flag are left as they were. No availability event is sent here.
            couplerConfigurationPersistence.removeConfigurable("RfCoupler");
        } catch (ConfigurationException e) {
            throw new KnxCouplerException("Deleting in persistent storage in Rf Coupler fails", e,
                    KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
        }
        couplerConfiguration = null;
        coupler = null;
        couplerAvailable = false;
    }

    /**
     * Writes every stored translation to the coupler in map order, each with up to three attempts;
     * the first one that still fails stops the loop and throws.
     */
    private void loadTranslations() throws KnxCouplerException {
        if (couplerConfiguration.getTranslations().isEmpty()) {
            return;
        }
        for (Map.Entry<ExtendedGroupAddress, GroupAddress> translation : couplerConfiguration.getTranslations().entrySet()) {
            writeTranslation(translation.getKey(), translation.getValue());
        }
    }

    public Coupler getCoupler() {
        return coupler;
    }

    /**
     * Dereferences couplerConfiguration without a check; callers need a configuration to be set.
     */
    public byte[] getInstallPinCode() {
        return couplerConfiguration.getInstallPinCode();
    }

    public byte[] getDomainAddress() {
        return couplerConfiguration.getDomainAddress();
    }

    @Override
    public CouplerConfiguration getConfiguration() {
        return couplerConfiguration;
    }

    /**
     * Splits one read into fixed-size records and drops the remainder: with sizeResponse 30 and
     * recordLength 14 it yields bytes 0-13 and 14-27 and ignores the last two. Arrays.copyOfRange
     * pads with zeros if the response is shorter than requested.
     */
    private List<byte[]> readFrames(int sizeResponse, int pid, int recordLength) throws KnxCommunicatorException {
        List<byte[]> listResult = new ArrayList<byte[]>();
        byte[] allResponse = knxCommunicator.propertyReadStandardFrame(coupler.getAddress(), 2, pid, sizeResponse, 1);
        int nbResponse = sizeResponse / recordLength;
        for (int i = 0; i < nbResponse; i++) {
            int startIndex = i * recordLength;
            listResult.add(Arrays.copyOfRange(allResponse, startIndex, startIndex + recordLength));
        }
        return listResult;
    }

    public void writeDoACommand(byte command, SerialNumber serialNumber, IndividualAddress individualAddress)
            throws KnxCouplerException {
        // Unlike the availability guards, this check needs only a coupler object.
        if (coupler == null) {
            throw KNX_COUPLER_EXCEPTION;
        }
        try {
            // The fixed pause comes before every write; an interrupt during it is wrapped like a
            // bus failure.
            Thread.sleep(DOA_WRITE_WAIT_TIME);
            byte[] data = TR131DoAUtils.createDataForDoACommand(command, serialNumber, individualAddress);
            knxCommunicator.propertyWrite(coupler.getAddress(), 2, 0x46, 1, 1, data);
        } catch (KnxCommunicatorException | InterruptedException e) {
            throw new KnxCouplerException("The write of domain adressing failed", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Uses the class defaults for the poll interval and the total budget.
     */
    public List<DoaResponse> readDoAResponse() throws KnxCouplerException {
        return readDoAResponse(DOA_READ_WAIT_TIME, WAIT_TIME_RF);
    }

    /**
     * requestTimeout must be positive, because it divides maxTimeout; when maxTimeout is smaller
     * than it, the quotient is 0 and exactly one poll is made. Needs coupler to be set.
     */
    public List<DoaResponse> readDoAResponse(long requestTimeout, long maxTimeout) throws KnxCouplerException {
        // read DOA respponse

        List<DoaResponse> records = new ArrayList<DoaResponse>();
        try {
            int sizeResponse = 0;
            int count = 0;

            // wait first response
            while ((sizeResponse == 0) && (count <= (maxTimeout / requestTimeout))) {
                // Polling runs while count is 0 through maxTimeout / requestTimeout
                // inclusive. A quotient of 5 gives up to six reads, each after a requestTimeout sleep.
                // It stops as soon as a nonzero size is seen.
                logger.info("Read DOA Loop " + count);
                Thread.sleep(requestTimeout);
                byte[] propertyResponse = knxCommunicator.propertyRead(coupler.getAddress(), 2, 0x47, 1, 0);
                // The last two response bytes are read as a signed big-endian count, e.g. 0x00
                // 0x1C gives 28. Any nonzero value, negative included, ends the polling.
                sizeResponse = new BigInteger(Arrays.copyOfRange(propertyResponse, propertyResponse.length - 2,
                        propertyResponse.length)).intValue();
                count++;
            }

            // With 14-byte records a size of 28 yields two DoA responses; zero or a negative size
            // returns an empty list.
            if (sizeResponse > 0) {
                for (byte[] response : readFrames(sizeResponse, 0x47, 14)) {
                    DoaResponse doaResponse = TR131DoAUtils.parseDoAResponse(response);
                    records.add(doaResponse);
                }
            }
            return records;
        } catch (KnxCommunicatorException | InterruptedException e) {
            throw new KnxCouplerException("The read of DOA response failed", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    @Override
    public void setCoupler(CouplerConfiguration configuration) throws KnxCouplerException {
        // The configuration is replaced before it is persisted, so a save failure throws with the
        // new configuration already in place but without a coupler object being created.
        couplerConfiguration = configuration;
        saveConfiguration();
        coupler = new Coupler(IndividualAddressConstants.COUPL_ADDRESS, configuration.getSerialNumber());

        // The event is sent only on the change from unavailable to available.
        if (!couplerAvailable) {
            couplerAvailable = true;
            sendCouplerAvailableChanged();
        }
    }

    /**
     * Sets only the coupler object; the configuration and the availability flag are left unchanged
     * and no event is sent.
     */
    public void setCoupler(SerialNumber couplerSerialNumber) {
        coupler = new Coupler(IndividualAddressConstants.COUPL_ADDRESS, couplerSerialNumber);
    }

    @Override
    public void writeCouplerConfigurationToBus() throws KnxCouplerException {
        // With no configuration or an empty one nothing is written.
        if ((couplerConfiguration == null) || (couplerConfiguration.isEmpty())) {
            return;
        }
        try {
            // Pin code, then domain address by serial number, then the coupler's table is emptied
            // and rewritten from the stored map, so afterwards the coupler holds exactly the
            // stored translations unless a write fails.
            configureCouplerPinCode(couplerConfiguration.getInstallPinCode());
            knxCommunicator.domainAddressSerialNumberWrite(coupler.getSerialNumber(), couplerConfiguration.getDomainAddress());
            removeAllTranslationsKnxOnly();
            loadTranslations();
        } catch (KnxCouplerException | KnxCommunicatorException e) {
            throw new KnxCouplerException("Can't load Coupler configuration on Bus", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    @Override
    public CouplerConfiguration relearnConfiguration(IndividualAddress address, SerialNumber sn) throws KnxCouplerException {
        CouplerConfiguration configuration = null;
        try {
            // The first four bytes of each property response are skipped; the pin code is the next
            // two bytes and the domain address the next six.
            byte[] installPinCode = Arrays.copyOfRange(readPinCode(address), 4, 6);
            byte[] domainAddress = Arrays.copyOfRange(readDomainAddress(address), 4, 10);
            // The relearned configuration starts with no translations and is neither stored nor
            // sent to the bus here.
            configuration = new CouplerConfiguration(installPinCode, domainAddress, new HashMap<ExtendedGroupAddress, GroupAddress>(),
                    sn);

        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Can't load configuration of coupler", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
        return configuration;
    }

    private byte[] readPinCode(IndividualAddress address) throws KnxCommunicatorException {
        return knxCommunicator.propertyRead(address, 1, 255, 1, 1);
    }

    private byte[] readDomainAddress(IndividualAddress address) throws KnxCommunicatorException {
        return knxCommunicator.propertyRead(address, 0, 82, 1, 1);
    }

    public void loadTranslations(IndividualAddress address) throws KnxCouplerException {
        try {
            // translations are read by blocks of 8
            for (short count = 0; count < Short.MAX_VALUE; count += 8) {
                byte[] data = knxCommunicator.functionPropertyStateRead(address, 2, 62, ByteBuffer.allocate(2).putShort(count)
                        .array());
                if (data[2] != 0) {
                    // no more translation to read
                    logger.debug("No more translation to read in coupler");
                    break;
                } else {
                    // Bytes 4-9 give the serial number, 10-11 the RF group address and 12-13 the
                    // TP group address, each pair read as a signed big-endian number (0x0A 0x01
                    // gives 2561).
                    SerialNumber sn = new SerialNumber(Arrays.copyOfRange(data, 4, 10));
                    ExtendedGroupAddress rfAddress = new ExtendedGroupAddress(new BigInteger(Arrays.copyOfRange(data, 10, 12))
                            .intValue(), sn);
                    GroupAddress tpAddress = new GroupAddress(new BigInteger(Arrays.copyOfRange(data, 12, 14)).intValue());
                    // Adds to the existing stored map without clearing it, so couplerConfiguration
                    // must be set.
                    couplerConfiguration.getTranslations().put(rfAddress, tpAddress);
                }
            }
            // Persistence errors are only logged; the loaded event is posted asynchronously after
            // it.
            updateCouplerConfiguration();
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED", (Map<String, ?>) null));
        } catch (KnxCommunicatorException e) {
            // Translations read before the failure stay in the in-memory map but are not persisted
            // by this call.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED", (Map<String, ?>) null));
            throw new KnxCouplerException("Can't load translations of coupler", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Swallows persistence errors after logging, unlike saveConfiguration which throws.
     */
    private void updateCouplerConfiguration() {
        try {
            couplerConfigurationPersistence.update(couplerConfiguration);
        } catch (ConfigurationException e) {
            logger.error("error while trying to update coupler in persistence", e);
        }
    }

    @Override
    public void startCouplerDiscovery() {
        try {
            // Sends a broadcast network parameter read; answers are not handled here, and a
            // missing answer is only logged.
            knxCommunicator.networkParameterReadBroadcast(0, 11, new byte[0]);
        } catch (KnxCommunicatorException e) {
            logger.info(
                    "We did not receive a response after sending the knx request to discover the couplers on the installation. This can happen if there are no couplers.",
                    e);
        }
    }

    @Override
    public void setConfiguration(Map<String, Object> configurationCached) {
        // Rebuilds the configuration from a cached map and persists it; the coupler object and the
        // availability flag are not changed.
        CouplerConfiguration rollbackCouplerConfiguration = new CouplerConfiguration();
        rollbackCouplerConfiguration.fromMap(configurationCached);
        couplerConfiguration = rollbackCouplerConfiguration;
        updateCouplerConfiguration();
    }

    /**
     * A null coupler or address makes this method and isTpRfAddress both return false; otherwise
     * exactly one of them is true, chosen by comparing serial numbers.
     */
    public boolean isRfTpAddress(ExtendedGroupAddress address) {
        if (coupler == null || address == null) {
            return false;
        }
        return !address.getSerialNumber().equals(coupler.getSerialNumber());
    }

    public boolean isTpRfAddress(ExtendedGroupAddress address) {
        if (coupler == null || address == null) {
            return false;
        }
        return address.getSerialNumber().equals(coupler.getSerialNumber());
    }

    @Override
    public boolean isCouplerAvailable() {
        return couplerAvailable;
    }

    @Override
    public void loadFromPersistence() {
        // Nothing changes when the persisted configuration is empty. Otherwise a coupler is
        // created even when the serial number is null, and availability follows that serial
        // without sending an event.
        CouplerConfiguration persistedConfiguration = couplerConfigurationPersistence.getConfiguration();
        if (!persistedConfiguration.isEmpty()) {
            couplerConfiguration = persistedConfiguration;
            couplerConfiguration.getSerialNumberFromTranslations();
            coupler = new Coupler(IndividualAddressConstants.COUPL_ADDRESS, couplerConfiguration.getSerialNumber());
            couplerAvailable = (couplerConfiguration.getSerialNumber() != null);
        }
    }

    @Override
    public void waitForFilterEnd() {
        // Returns at once when no filter session is open.
        synchronized (filterSync) {
            while (activeFilter != null) {
                try {
                    // wait for activeFilter to be cleared by configureFiltersEnd() method
                    filterSync.wait(WAITING_FOR_FILTER_END_TIMEOUT_MS);
                    // The pause runs while filterSync is held, so a configureFiltersEnd finishing
                    // at that moment waits for it before it can clear activeFilter.
                    Thread.sleep(WAITING_FOR_COUPLER_INACTIVITY_MS);
                } catch (InterruptedException e) {
                    logger.error("thread interrupted while waiting", e);
                    // Restores the interrupt flag and returns even though the filter session may
                    // still be open.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void setCouplerAvailable(boolean isCouplerAvailable) {
        // Sets the flag directly, without the couplerAvailableChanged event that setCoupler and
        // the reset handler send.
        this.couplerAvailable = isCouplerAvailable;
    }

    /**
     * Each unbind below clears its field only when it still holds the instance being unbound, so a
     * late unbind of a replaced service does not erase the newer binding.
     */
    protected void bindKnxCommunicator(KnxCommunicator knxCommunicator) {
        this.knxCommunicator = knxCommunicator;
    }

    protected void unbindKnxCommunicator(KnxCommunicator communicator) {
        if (this.knxCommunicator == communicator) {
            this.knxCommunicator = null;
        }
    }

    protected void bindIndividualAddressService(IndividualAddressService individualAddressService) {
        this.individualAddressService = individualAddressService;
    }

    protected void unbindIndividualAddressService(IndividualAddressService service) {
        if (this.individualAddressService == service) {
            this.individualAddressService = null;
        }
    }

    protected void bindProductSNReaderService(ProductSNReaderService productSNReaderService) {
        this.productSNReaderService = productSNReaderService;
    }

    protected void unbindProductSNReaderService(ProductSNReaderService service) {
        if (this.productSNReaderService == service) {
            this.productSNReaderService = null;
        }
    }

    protected void bindDd2ReaderService(DD2ReaderService dd2ReaderService) {
        this.dd2ReaderService = dd2ReaderService;
    }

    protected void unbindDd2ReaderService(DD2ReaderService service) {
        if (this.dd2ReaderService == service) {
            this.dd2ReaderService = null;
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

    protected void bindCouplerConfigurationPersistence(CouplerConfigurationPersistence couplerConfigurationPersistence) {
        this.couplerConfigurationPersistence = couplerConfigurationPersistence;
    }

    protected void unbindCouplerConfigurationPersistence(CouplerConfigurationPersistence persistence) {
        if (this.couplerConfigurationPersistence == persistence) {
            this.couplerConfigurationPersistence = null;
        }
    }
}
