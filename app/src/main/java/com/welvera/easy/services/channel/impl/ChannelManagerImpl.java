/*
 * Applies requested property changes to stored channels and keeps their labels, selected function,
 * functional blocks, bus configuration and export state consistent. Each change is then persisted
 * and announced with a channel-updated event. updateChannel and rollbackChannel share one
 * validation step and then run the same stages in a fixed order: labels (update only), properties,
 * function, functional blocks, export check (update only), persistence, event. When a function
 * change alters the channel's ajs/subunit pair, the group links are torn down and rebuilt inside a
 * session opened, saved and flushed on the link session manager. Coupler replacement uses that
 * same session bracket. The component also listens for master-reset and coupler-replaced events
 * and reaches all collaborators through service references bound by the bind/unbind pairs.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.factory.GroupLinkFactory;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.channel.FunctionalBlockService;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.link.ChannelCleanerService;
import com.welvera.easy.services.link.DomoveaAddressingWorker;
import com.welvera.easy.services.link.LinkManager;
import com.welvera.easy.services.link.SupervisionLinkService;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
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
 * Declarative services create this component as soon as its references are satisfied and register
 * it under ChannelManager; the event handler registration is separate and is made in activate.
 */
@Component(immediate = true)
@Service(ChannelManager.class)
public class ChannelManagerImpl extends AbstractAsyncEventHandler implements ChannelManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Event Topic
    private static final String PRODUCT_MASTERRESET_CLEARED = "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CLEAR_CHANNELMANAGER";

    /**
     * Topic sent synchronously once the channel store has been emptied after a master reset, so
     * its listeners run before the handler returns.
     */
    private static final String CHANNEL_MANAGER_CLEARED = "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/CHANNEL_MANAGER_CLEAR";

    /**
     * Topic posted asynchronously at the end of every successful update path in this class,
     * carrying channel.id, channeltype and State properties.
     */
    private static final String CHANNEL_UPDATED = "com/welvera/knxng/services/channel/ChannelEvent/UPDATED";

    /**
     * Incoming topic; its event must carry SerialNumber values under oldSerialNumber and
     * newSerialNumber, see replaceCoupler.
     */
    private static final String COUPLER_REPLACED = "com/welvera/knxng/services/coupler/REPLACED";

    /**
     * Registration of this object as an EventHandler; null while unregistered, so activate
     * registers at most once and deactivate knows whether there is anything to undo.
     */
    private ServiceRegistration eventRegistration;

    /**
     * @param ctxt
     */
    @Activate
    protected void activate(ComponentContext ctxt) {
        // Guards against a second activation creating a duplicate handler registration for the
        // same topics.
        if (eventRegistration == null) {
            eventRegistration = registerEventHandling(ctxt.getBundleContext());
        }
    }

    /**
     * Unregister the event handler
     */
    @Deactivate
    public void deactivate() {
        if (eventRegistration != null) {
            eventRegistration.unregister();
            // Reset so that a later activation registers again instead of keeping a dead
            // registration.
            eventRegistration = null;
        }
    }

    /**
     * @param bc
     * @return ServiceRegistration
     */
    private ServiceRegistration registerEventHandling(BundleContext bc) {
        // Hashtable is used because BundleContext.registerService takes a Dictionary of service
        // properties.
        Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
        String[] topics = new String[] { PRODUCT_MASTERRESET_CLEARED, COUPLER_REPLACED };
        // The topic filter limits delivery to these two topics; anything else that reaches
        // doHandleEvent falls into the default branch and is ignored.
        dict.put(EventConstants.EVENT_TOPIC, topics);
        return bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * Dispatches on exact topic string; each case matches one of the topics subscribed in
     * registerEventHandling.
     */
    @Override
    public void doHandleEvent(org.osgi.service.event.Event event) {
        switch (event.getTopic()) {
        case PRODUCT_MASTERRESET_CLEARED:
            onProductMasterResetEndedEvent();
            break;
        case COUPLER_REPLACED:
            replaceCoupler(event);
            break;
        default:
            return;
        }
    }

    /**
     * <p>onProductMasterResetEndedEvent.</p>
     */
    private void onProductMasterResetEndedEvent() {
        logger.debug("Event Master Reset Ended");
        // Removes all channels from both the cache and persistence, so afterwards
        // channelDAO.contains is false for every id and later updates fail with ENTITY_NOT_FOUND.
        channelDAO.removeFromCacheAndPersistence();
        // sendEvent is synchronous, unlike postEvent below, and the event carries no properties.
        eventAdminService.sendEvent(new Event(CHANNEL_MANAGER_CLEARED, (Map<String, ?>) null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollbackChannel(Long channelId, Map<String, Object> properties) throws ChannelException {
        // Rollback takes the same validated channel as updateChannel but skips the bus label
        // update and the export recalculation; updateFunction is called in rollback mode, so no
        // link or bus changes are made for the function.
        Channel channel = checkParametersBeforeChannelUpdate(channelId, properties);
        channel.updateProperties(properties);
        updateFunction(properties, channel, true);
        updateFunctionalBlocks(properties, channel);
        channelDAO.updateChannelInConfiguration(channel);
        postEvent(CHANNEL_UPDATED, channel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateChannel(Long channelId, Map<String, Object> properties) throws ChannelException {
        // Throws before anything is modified if properties are null or the id is unknown, so a
        // rejected call leaves the channel untouched.
        Channel channel = checkParametersBeforeChannelUpdate(channelId, properties);

        // Captured before updateProperties runs, because the properties may toggle the exportable
        // flag and exportableFlagHaveChanged compares against this earlier value.
        final boolean isExportableBeforeUpdate = channel.isExportable();

        // Update channel labels and update on KNX bus if needed
        channelKnxService.updateChannelLabels(channel, filterModifiedLabels(channel, properties), true);

        // Update properties
        channel.updateProperties(properties);

        // Update function
        final boolean functionChanged = updateFunction(properties, channel, false);

        // Update the functionalBlocks configuration.
        final boolean functionBlocksChanged = updateFunctionalBlocks(properties, channel);
        // Runs after both function and functional blocks are applied, so the export infos are
        // built from the channel's final state.
        updateDomoveaExport(channel, isExportableBeforeUpdate, functionChanged, functionBlocksChanged);
        // Persisting after the export step also stores a forced exportable=false set when
        // addressing failed.
        channelDAO.updateChannelInConfiguration(channel);
        postEvent(CHANNEL_UPDATED, channel);
    }

    /**
     * Update CCT data (if they are exported)
     * @param channel
     * @param isExportableBeforeUpdate
     * @param functionChanged
     * @param functionBlocksChanged
     */
    private void updateDomoveaExport(Channel channel, boolean isExportableBeforeUpdate, boolean functionChanged, boolean functionBlocksChanged) {
        // Export infos are recomputed when the exportable flag toggled, when the function of an
        // exported generic channel changed, or when functional blocks were merged.
        if (shouldUpdateExportableInfos(channel, isExportableBeforeUpdate, functionChanged, functionBlocksChanged)) {
            try {
                // Adds or removes the channel's export infos according to its current exportable
                // flag.
                supervisionService.addOrRemoveExportableInfos(channel);
            } catch (AddressingException e) {
                this.logger.error("No more free groupAddresses. Can't export channel.", e);
                // On address exhaustion the failure is not propagated; the channel is instead
                // marked non-exportable so the stored state matches what could be exported.
                channel.setExportable(false);
            }
        }
    }

    /**
     * Update function parameters
     *
     * @param properties
     * @param channel
     * @param isRollback
     * @return true if function has changed
     * @throws ChannelException
     */
    private boolean updateFunction(Map<String, Object> properties, Channel channel, final boolean isRollback) throws ChannelException {

        // Only generic channels that have a function parameter and whose properties contain
        // SelectedFunction are considered; in every other case this returns false without touching
        // the channel.
        boolean functionChanged = false;
        if (channel.isGenericChannel() && properties.containsKey("SelectedFunction") && channel.getFunctionParameter() != null) {
            final GenericChannel genericChannel = (GenericChannel) channel;
            // A missing or null SelectedFunction value becomes 0.
            final Integer newFunctionId = getNewFunctionId(properties);

            // Selecting the function the channel already has is a no-op and reports no change.
            if (!newFunctionId.equals(genericChannel.getUserFunctionId())) {
                // The channel catalog is resolved from the bytes of the channel's catalog
                // reference; getChannelCatalog below performs the same lookup.
                final ChannelCatalog channelCatalog = catalogService.getChannelCatalog(genericChannel.getChannelCatalogReference().getBytes());

                // The pair for the new function comes from the catalog, while the current pair
                // comes from the channel; their equality decides whether functional blocks must be
                // rebuilt.
                AjsAndSubunit newAjsAndSubunit = getCatalogAjsAndSubunit(newFunctionId, channelCatalog);
                AjsAndSubunit currentAjsAndSubunit = new AjsAndSubunit(genericChannel.getAjs(), genericChannel.getSubunit());

                if (isRollback) {
                    rollbackFunction(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit, currentAjsAndSubunit);
                } else {
                    updateFunction(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit, currentAjsAndSubunit);
                }
                // Reported as changed even when only the user function id differs and the
                // ajs/subunit pair stays the same.
                functionChanged = true;
            }
        }
        return functionChanged;
    }

    /**
     * Rollback channel function in database
     */
    private void rollbackFunction(final GenericChannel genericChannel, final Integer newFunctionId, final ChannelCatalog channelCatalog,
            final  AjsAndSubunit newAjsAndSubunit, final AjsAndSubunit currentAjsAndSubunit) throws ChannelException {
        // The three-argument setFunction also stores the new subunit, which is applied even when
        // the pair is unchanged.
        genericChannel.setFunction(newAjsAndSubunit.ajs, newFunctionId, newAjsAndSubunit.subunit);
        // Functional blocks are rebuilt from the catalog only when ajs or subunit differ; for the
        // same pair the existing blocks are kept.
        if (!newAjsAndSubunit.equals(currentAjsAndSubunit)) {
            functionalBlockService.replaceFunctionalBlocksInChannel(genericChannel, channelCatalog, catalogService.getUserFunction(newFunctionId, channelCatalog));
        }
    }
    /**
     * Update channel function on bus
     */
    private void updateFunction(final GenericChannel genericChannel, final Integer newFunctionId, final ChannelCatalog channelCatalog,
            final AjsAndSubunit newAjsAndSubunit, final AjsAndSubunit currentAjsAndSubunit) throws ChannelException {
        // A different ajs/subunit pair means the channel's datapoints change, so the group links
        // are removed and recreated around the function switch.
        if (!newAjsAndSubunit.equals(currentAjsAndSubunit)) {
            replaceFunctionalBlockWithLinks(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit);
        } else {
            // Same pair, so only ajs and function id are set; the subunit already matches and the
            // functional blocks stay in place.
            genericChannel.setFunction(newAjsAndSubunit.ajs, newFunctionId.intValue());
            // The parameters of the new user function are still merged and written to the bus,
            // because the function id changed.
            updateChannelOnBus(genericChannel, channelCatalog, newAjsAndSubunit.ajs, catalogService.getUserFunction(newFunctionId, channelCatalog));
        }
    }


    /**
     * @param newFunctionId
     * @param channelCatalog
     * @return ajs and subunit of the catalog function matching the user function id
     */
    private AjsAndSubunit getCatalogAjsAndSubunit(Integer newFunctionId, final ChannelCatalog channelCatalog) {
        // Looks up the catalog function that offers this user function id; ajs comes from that
        // function, and the subunit is resolved by the catalog service for the id within that
        // function.
        final FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, newFunctionId);
        final Integer newAjs = functionOfChannel.getAJS();
        final Integer newSubunit = catalogService.getSubUnit(newFunctionId, functionOfChannel);

        return new AjsAndSubunit(newAjs, newSubunit);
    }

    /**
     * Determines if exportable infos should be added to CCT
     *
     * @param channel
     * @param isExportableBeforeUpdate exportable status before update
     * @param functionChanged function has changed
     * @param functionBlocksChanged functional blocks have changed
     * @return true if exportable infos should be updated
     */
    private boolean shouldUpdateExportableInfos(Channel channel, final boolean isExportableBeforeUpdate, final boolean functionChanged, final boolean functionBlocksChanged) {
        // Short-circuit evaluation: the checks are cheap flag comparisons, and any one true is
        // enough to trigger the export update.
        return exportableFlagHaveChanged(channel, isExportableBeforeUpdate) || functionHaveChanged(channel, functionChanged) || functionBlocksChanged;
    }

    /**
     * @param channel
     * @param functionChanged function has changed
     * @return true if function has changed and channel is exported
     */
    private boolean functionHaveChanged(Channel channel, boolean functionChanged) {
        // A function change matters for export only on generic channels that are currently
        // exportable.
        return channel.isGenericChannel() && functionChanged && channel.isExportable();
    }

    /**
     * @param channel
     * @param isExportableBeforeUpdate
     * @return true if status before update is different from channel current status
     */
    private boolean exportableFlagHaveChanged(Channel channel, final boolean isExportableBeforeUpdate) {
        // Example: false before and true after the property update gives true, which leads to the
        // export infos being added.
        return isExportableBeforeUpdate != channel.isExportable();
    }

    /**
     * @param channelId
     * @param properties
     * @return the channel to update
     * @throws ChannelException
     */
    private Channel checkParametersBeforeChannelUpdate(Long channelId, Map<String, Object> properties) throws ChannelException {
        // Three distinct failures: null properties yield VALIDATION_ERROR, an id unknown to the
        // DAO yields ENTITY_NOT_FOUND, and a known id whose lookup still returns null yields
        // PARAMETER_ERROR.
        if (properties == null) {
            throw new ChannelException("UpdateChannel : Properties are null", ConfigurationExceptionCode.VALIDATION_ERROR);
        }
        if (!channelDAO.contains(channelId)) {
            this.logger.error("ChannelManager updateChannel : The channel does not exist {}", channelId);
            throw new ChannelException("The channel requested has not been found", ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
        Channel channel = channelDAO.getChannel(channelId);
        if (channel == null) {
            throw new ChannelException("No channel found with id" + channelId, ChannelExceptionCode.PARAMETER_ERROR);
        }
        return channel;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void updateChannelLabel(Long channelId, Map<String, Object> properties) throws ChannelException {
        // Unlike updateChannel, there is no existence check or label filtering here; all
        // properties are passed to the KNX label update and applied to the channel.
        final  Channel channel = channelDAO.getChannel(channelId);

        // Update channel labels and update on KNX bus if needed
        channelKnxService.updateChannelLabels(channel, properties, true);

        // Update properties
        channel.updateProperties(properties);

        channelDAO.updateChannelInConfiguration(channel);
        postEvent(CHANNEL_UPDATED, channel);
    }


    /**
     * Keep only the labels that differ from the channel ones
     *
     * @param channel
     * @param properties
     */
    private Map<String, Object> filterModifiedLabels(MappableChannel channel, Map<String, Object> properties) {
        // Only Landmark, Location and Name are compared. Example: channel Name "Kitchen" and
        // Location "Garage", with properties Name="Kitchen" and Location="Hall", gives a map
        // holding only Location="Hall".
        Map<String, Object> modifiedLabels = new HashMap<String, Object>();
        modifiedLabels.putAll(updateChannelLabel("Landmark", properties, channel.getLandmark()));
        modifiedLabels.putAll(updateChannelLabel("Location", properties, channel.getLocation()));
        modifiedLabels.putAll(updateChannelLabel("Name", properties, channel.getName()));
        return modifiedLabels;
    }

    /**
     * @param propertyName propertyName from properties to update
     * @param properties
     * @param channelProperty
     * @return the label if it has been modified
     */
    private Map<String, Object> updateChannelLabel(String propertyName, Map<String, Object> properties, String channelProperty) {
        Map<String, Object> modifiedLabels = new HashMap<String, Object>();
        // Outcomes: key absent adds nothing; a non-null value that differs is added; a null value
        // is added as null only when the current label is non-empty; a null value against a null
        // or empty label adds nothing.
        if (properties.containsKey(propertyName)) {
            // The value must be a String; any other type raises ClassCastException.
            String property = (String) properties.get(propertyName);
            if (property != null) {
                if (!property.equals(channelProperty)) {
                    modifiedLabels.put(propertyName, property);
                }
            } else if (channelProperty != null && !channelProperty.isEmpty()) {
                // A null value is stored here; HashMap accepts it, so the label update receives
                // the key with null.
                modifiedLabels.put(propertyName, property);
            }
        }
        return modifiedLabels;
    }

    /**
     * Update functional blocks
     *
     * @param properties
     * @param channel
     * @throws ChannelException
     */
    private boolean updateFunctionalBlocks(Map<String, Object> properties, Channel channel) throws ChannelException {
        boolean functionalBlocksMerged = false;
        // Returns true whenever the key is present and the merge succeeds, even if the merged
        // values equal the current ones; that true alone triggers the export update in
        // updateChannel.
        if (properties.containsKey("FunctionalBlocks")) {
            try {
                // The value must be a Map<String, Object>; the cast is unchecked.
                channel.mergePersistenceToCatalog((Map<String, Object>) properties.get("FunctionalBlocks"));
                functionalBlocksMerged = true;
            } catch (PersistenceException e) {
                // The persistence failure is wrapped so callers only deal with ChannelException.
                throw new ChannelException(e, ChannelExceptionCode.CACHING_CHANNEL_ERROR);
            }
        }
        return functionalBlocksMerged;
    }

    /**
     * @param genericChannel
     * @param selectedFunctionId
     * @param channelCatalog
     * @param newChannelAjs
     * @throws ChannelException
     */
    private void replaceFunctionalBlockWithLinks(GenericChannel genericChannel, Integer selectedFunctionId, ChannelCatalog channelCatalog, final AjsAndSubunit newChannelAjs)
            throws ChannelException {
        try {
            // Opens the link session; the finally block flushes it on both success and exception.
            linkRequestManagerFactory.open("updateGroupLinksAfterFunctionHasChanged");
            // Sets collapse channel ids shared by several group links, so each link endpoint is
            // passed once to createLinks.
            Collection<Long> inputs = new HashSet<Long>();
            Collection<Long> outputs = new HashSet<Long>();
            // The linked input and output channel ids are gathered before the cleaning step so the
            // links can be recreated once the new function is in place.
            extractLinkedChannels(genericChannel, inputs, outputs);

            // Remove Channel from all groupLinks
            channelCleanerService.cleanGroupAddresses(genericChannel.getId());
            // The removals are saved before the function changes.
            linkRequestManagerFactory.save();

            // Update channelInfo (with new ajs, new subunit, etc...)
            genericChannel.setFunction(newChannelAjs.ajs, selectedFunctionId, newChannelAjs.subunit);

            // Change functionalBlocks configuration.
            final UserFunctionOfChannel userFunction = catalogService.getUserFunction(selectedFunctionId, channelCatalog);
            functionalBlockService.replaceFunctionalBlocksInChannel(genericChannel, channelCatalog, userFunction);
            updateChannelOnBus(genericChannel, channelCatalog, newChannelAjs.ajs, userFunction);
            // Links are recreated between the channel ids gathered before cleaning, now against
            // the channel's new functional blocks.
            linkManager.createLinks(inputs, outputs);
        } finally {
            linkRequestManagerFactory.flush();
        }
    }
    /**
     * Update function on bus with parameters merged between userFunction and related functionOfChannel
     *
     * @param genericChannel
     * @param chCatalog
     * @param newAjs
     * @param userFunction
     * @throws ChannelException
     */
    private void updateChannelOnBus(GenericChannel genericChannel, ChannelCatalog chCatalog, Integer newAjs, UserFunctionOfChannel userFunction) throws ChannelException {
        // The catalog function is found by ajs; when either the user function or the catalog
        // function is null, null is passed for its parameter list.
        final FunctionOfChannel function = catalogService.getFunctionOfChannelByAjs(chCatalog, newAjs);
        List<Parameter> parameters = functionalBlockService.updateParamsOfFunctionalBlocks(genericChannel,
                userFunction != null ? userFunction.getParameters() : null,
                function != null ? function.getParameters() : null);
        // The channel id is passed separately alongside the channel itself.
        channelKnxService.setFunctionOnBus(genericChannel, parameters, genericChannel.getId());
    }

    /**
     * Provide new selected function id, 0 if none is given
     *
     * @param properties the properties
     * @return new function id
     */
    private Integer getNewFunctionId(Map<String, Object> properties) {
        // The value must be an Integer; a value of another type raises ClassCastException.
        Integer selectedFunctionId = (Integer) properties.get("SelectedFunction");
        if (selectedFunctionId == null) {
            selectedFunctionId = Integer.valueOf(0);
        }
        return selectedFunctionId;
    }

    /**
     * @param channel
     * @return the catalog of the channel
     */
    private ChannelCatalog getChannelCatalog(GenericChannel channel) {
        return catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
    }

    /**
     * Post event that channel is updated
     *
     * @param topic
     * @param channel
     */
    private void postEvent(final String topic, final Channel channel) {
        // Properties are built so a channel without a catalog reference or state still yields an
        // event, with those entries set to null.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel.id", channel.getId());
        params.put("channeltype", channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString());
        params.put("State", channel.getState() == null ? null : channel.getState().toString());
        // postEvent delivers asynchronously, so listeners may run after this method has returned.
        eventAdminService.postEvent(new Event(topic, params));
    }

    /** {@inheritDoc} */
    @Override
    public void changeFunctionBySubUnit(Channel channel, int datapointSubUnit) throws ChannelException {

        // The subunit is set first, so getSubunit in the catalog query below already returns the
        // new value.
        logger.debug("need to change Channel SubUnit " + channel.getSubunit() + " with : " + datapointSubUnit);
        channel.setSubunit(datapointSubUnit);

        // Precondition: the channel must be a GenericChannel with a function parameter and at
        // least one functional block, otherwise the cast, the value read or iterator().next()
        // throws.
        GenericChannel channelAsGenericChannel = (GenericChannel) channel;
        // The channel's current ajs is taken from the value of its function parameter.
        int ajsAsInt = channelAsGenericChannel.getFunctionParameter().getValue().intValue();
        // Only the parameters of the first functional block are used to match user functions.
        Map<Long, Parameter> parameters = channel.getFunctionalBlocks().iterator().next().getMapParameters();
        ChannelCatalog channelCatalog = getChannelCatalog(channelAsGenericChannel);
        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channelAsGenericChannel.getContext(), channelAsGenericChannel.getIndex());
        // Finds the catalog user functions that match the current ajs, those parameter values, the
        // new subunit and the product channel located by context and index.
        Collection<UserFunctionOfChannel> correspondingUserFunctionOfChannel = catalogService.findUserFunctionOfChannel(channelCatalog, ajsAsInt, parameterFactory
                .fromMapOfParameter(parameters).values(), channelAsGenericChannel.getSubunit(), channelOfProduct);

        // With no match the user function ids stay as they are; the channel is still persisted and
        // the event posted either way.
        if (!CollectionUtils.isNullOrEmpty(correspondingUserFunctionOfChannel)) {

            logger.debug("GenericChannel relearning : ChannelRef {} - AJS {} - UserFunction Id {}", channelAsGenericChannel.getChannelCatalogReference().toString(), ajsAsInt,
                    Arrays.toString(correspondingUserFunctionOfChannel.toArray()));
            for (UserFunctionOfChannel userFunction : correspondingUserFunctionOfChannel) {
                // Ids are added to the existing collection; none are removed.
                channelAsGenericChannel.getUserFunctionIds().add(userFunction.getId());
            }

        }
        channelDAO.updateChannelInConfiguration(channelAsGenericChannel);
        postEvent(CHANNEL_UPDATED, channel);
    }

    /**
     * Replace old coupler serial number with new serial number in related channels
     * @param event
     */
    private void replaceCoupler(Event event) {
        // Both properties must be SerialNumber instances; the casts fail on other types.
        SerialNumber oldSerialNumber = (SerialNumber) event.getProperty("oldSerialNumber");
        SerialNumber newSerialNumber = (SerialNumber) event.getProperty("newSerialNumber");
        // Returns before any session is opened, so no flush is needed on this path.
        if (oldSerialNumber == null || newSerialNumber == null) {
            logger.error("Try to replace null coupler serialNumber in channels");
            return;
        }
        try {
            // One session covers every address change for all affected channels, and flush runs
            // even if the lookup or a change throws.
            linkRequestManagerFactory.open("replaceCoupler");
            List<Channel> channelsToModify = channelDAO.getChannelsByAddressSerialNumber(oldSerialNumber);
            replaceCouplerSerialNumberInChannels(oldSerialNumber, newSerialNumber, channelsToModify);
        } finally {
            linkRequestManagerFactory.flush();
        }
    }
    /**
     * @param oldSerialNumber
     * @param newSerialNumber
     * @param channelsToModify
     */
    private void replaceCouplerSerialNumberInChannels(SerialNumber oldSerialNumber, SerialNumber newSerialNumber, List<Channel> channelsToModify) {
        // Only ExtendedGroupAddress entries whose serial number equals the old one are changed;
        // plain group addresses and addresses of other couplers stay as they are.
        for (Channel channel : channelsToModify) {
            for (DataPoint datapoint : channel.getDatapointList()) {
                for (GroupAddress groupAddress : datapoint.getAddressSet())
                {
                    if (groupAddress instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) groupAddress).getSerialNumber().equals(oldSerialNumber))
                    {
                        replaceCouplerSNInGroupAddress(newSerialNumber, channel, datapoint, groupAddress);
                    }
                }
            }
        }
    }
    /**
     * @param newSerialNumber
     * @param channel
     * @param datapoint
     * @param groupAddress
     */
    private void replaceCouplerSNInGroupAddress(SerialNumber newSerialNumber, Channel channel, DataPoint datapoint, GroupAddress groupAddress) {
        try {
            // The address is removed and then added again with the same group address value and
            // the new serial number, both through the open session's request manager.
            linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(groupAddress, channel, datapoint);
            linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(channel, datapoint, new ExtendedGroupAddress(groupAddress.getAddress(), newSerialNumber));
        } catch (AddressingException e) {
            // A failure is logged per address and the loop moves on to the remaining addresses and
            // channels.
            logger.error("Error while changing coupler serialNumber in channel " + channel.getId(), e);
        }
    }

    /**
     * Extract linked channels (inputs + outputs) from channel
     * @param channel Channel linked with channels
     * @param inputs inputs collection
     * @param outputs outputs collection
     */
    private void extractLinkedChannels(GenericChannel channel, Collection<Long> inputs, Collection<Long> outputs) {
        // Queries group links through a channel.id filter holding this channel's id, then unions
        // their input and output channel ids into the caller's collections.
        List<GroupLink> groupLinks = linkDao.find(FilterFactory.getFilter("channel.id", Arrays.asList(channel.getId())));
        for (GroupLink groupLink : groupLinks) {
            inputs.addAll(groupLink.getInputChannelIds());
            outputs.addAll(groupLink.getOutputChannelIds());

        }
    }
    /**
     * @param eventAdminService the eventAdminService to set
     */
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * Each unbind clears its field only when the departing service is the one currently bound, so
     * a late unbind of a replaced instance does not wipe its successor; the other unbind methods
     * below follow the same rule.
     */
    protected void unbindEventAdminService(EventAdmin admin) {
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }
    /**
     * @param supervisionService the supervisionService to set
     */
    protected void bindSupervisionService(SupervisionLinkService supervisionService) {
        this.supervisionService = supervisionService;
    }

    protected void unbindSupervisionService(SupervisionLinkService service) {
        if (supervisionService == service) {
            supervisionService = null;
        }
    }

    /**
     * @param channelDAO the channelDAO to set
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    /**
     * @param channelKnxService the channelKnxService to set
     */
    protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(ChannelKnxService service) {
        if (channelKnxService == service) {
            channelKnxService = null;
        }
    }

    /**
     * @param functionalBlockService the functionalBlockService to set
     */
    protected void bindFunctionalBlockService(FunctionalBlockService functionalBlockService) {
        this.functionalBlockService = functionalBlockService;
    }

    protected void unbindFunctionalBlockService(FunctionalBlockService service) {
        if (functionalBlockService == service) {
            functionalBlockService = null;
        }
    }

    /**
     * @param catalogService the catalogService to set
     */
    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }

    /**
     * @param parameterFactory the parameterFactory to set
     */
    protected void bindParameterFactory(ParameterFactory parameterFactory) {
        this.parameterFactory = parameterFactory;
    }

    protected void unbindParameterFactory(ParameterFactory factory) {
        if (parameterFactory == factory) {
            parameterFactory = null;
        }
    }

    /**
     * @param linkRequestManagerFactory the linkRequestManagerFactory to set
     */
    protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
        if (linkRequestManagerFactory == manager) {
            linkRequestManagerFactory = null;
        }
    }

    /**
     * @param domoveaAddressingWorker the domoveaAddressingWorker to set
     */
    protected void bindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
        this.domoveaAddressingWorker = domoveaAddressingWorker;
    }

    protected void unbindDomoveaAddressingWorker(DomoveaAddressingWorker worker) {
        if (domoveaAddressingWorker == worker) {
            domoveaAddressingWorker = null;
        }
    }

    /**
     * @param channelCleanerService the channelCleanerService to set
     */
    protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
        this.channelCleanerService = channelCleanerService;
    }

    protected void unbindChannelCleanerService(ChannelCleanerService service) {
        if (channelCleanerService == service) {
            channelCleanerService = null;
        }
    }

    /**
     * @param linkManager the linkManager to set
     */
    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager manager) {
        if (linkManager == manager) {
            linkManager = null;
        }
    }

    /**
     * @param linkDao the linkDao to set
     */
    protected void bindLinkDao(GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(GroupLinkDAO dao) {
        if (linkDao == dao) {
            linkDao = null;
        }
    }

    /**
     * @param groupLinkFactory the groupLinkFactory to set
     */
    protected void bindGroupLinkFactory(GroupLinkFactory groupLinkFactory) {
        this.groupLinkFactory = groupLinkFactory;
    }

    protected void unbindGroupLinkFactory(GroupLinkFactory factory) {
        if (groupLinkFactory == factory) {
            groupLinkFactory = null;
        }
    }
    /**
     * @param grouplinkHelper the grouplinkHelper to set
     */
    protected void bindGrouplinkHelper(GroupLinkHelper grouplinkHelper) {
        this.grouplinkHelper = grouplinkHelper;
    }

    protected void unbindGrouplinkHelper(GroupLinkHelper helper) {
        if (grouplinkHelper == helper) {
            grouplinkHelper = null;
        }
    }
    /**
     * Pair of ajs and subunit compared by value, to decide whether a function change needs
     * functional blocks and links rebuilt.
     */
    private class AjsAndSubunit {
        private Integer ajs;
        private Integer subunit;

        private AjsAndSubunit(final Integer ajs, final Integer subunit) {
            super();
            this.ajs = ajs;
            this.subunit = subunit;
        }

        @Override
        public int hashCode() {
            // Hash built from the same two fields as equals, keeping the two consistent.
            return Objects.hash(this.ajs, this.subunit);
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(final Object obj) {
            // The exact class is compared, so only other AjsAndSubunit instances can be equal.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            } else {
                final AjsAndSubunit other = (AjsAndSubunit) obj;
                // Objects.equals handles nulls, so two pairs with null ajs and equal subunit
                // compare equal.
                return Objects.equals(this.ajs, other.ajs) && Objects.equals(this.subunit, other.subunit);
            }
        }
    }

    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private SupervisionLinkService supervisionService;

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ChannelKnxService channelKnxService;

    @Reference
    private FunctionalBlockService functionalBlockService;

    @Reference
    private CatalogService catalogService;

    @Reference
    private ParameterFactory parameterFactory;

    /**
     * Supplies the session used by open/save/flush and the request manager used in the address
     * changes.
     */
    @Reference
    private LinkSessionManager linkRequestManagerFactory;

    @Reference
    private DomoveaAddressingWorker domoveaAddressingWorker;

    @Reference
    private ChannelCleanerService channelCleanerService;

    @Reference
    private LinkManager linkManager;

    @Reference
    private GroupLinkDAO linkDao;

    @Reference
    private GroupLinkFactory groupLinkFactory;

    @Reference
    private GroupLinkHelper grouplinkHelper;
}
