/*
 * Reads the configuration of one product's channels back from the bus and stores it.
 * relearnProductConfigurationFromBus loads the product's device channels and then its other
 * channels from the DAO. Each channel then goes through relearnChannelConfigurationFromBus: a
 * generic channel first has its function parameter read and applied, then every parameter with a
 * start index is read, group addresses and labels are read, the channel is saved and an UPDATED
 * event is posted. The volatile continueRelearning flag is cleared by stopRelearning and set again
 * at the start of each product, so another thread can end the channel loops between two channels.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.MamcSwitchService;
import com.welvera.easy.services.link.SupervisionLinkService;
import com.welvera.easy.services.relearning.RelearningChannelsOfProductService;
import com.welvera.easy.services.relearning.utils.RelearningCatalogUtils;
import com.welvera.easy.services.relearning.utils.RelearningChannelUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(RelearningChannelsOfProductService.class)
public class RelearningChannelsOfProductServiceImpl implements RelearningChannelsOfProductService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private BundleContext bc;

    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ChannelKnxService channelKnxService;

    @Reference
    private MamcSwitchService mamcSwitchService;

    @Reference
    private GroupAddressRepository groupAddressRepository;

    @Reference
    private SupervisionLinkService supervisionService;

    @Reference
    private CatalogService catalogService;
    
    @Reference
    private ParameterFactory parameterFactory;

    /**
     * Built in activate from the referenced services, so these helpers are null until the
     * component is activated.
     */
    private RelearningChannelUtils relearningChannelUtils;

    private RelearningCatalogUtils relearningCataloglUtils;
    
    /**
     * Checked before each channel in the loops; volatile so that a stop requested from another
     * thread is seen without locking.
     */
    private volatile boolean continueRelearning;

    @Activate
    protected void activate(ComponentContext ctxt) {
        bc = ctxt.getBundleContext();
        relearningChannelUtils = new RelearningChannelUtils(channelKnxService, groupAddressRepository, supervisionService, channelDAO, bc);
        relearningCataloglUtils = new RelearningCatalogUtils(catalogService, channelDAO, parameterFactory);
        
        // Starts true so that a relearn can run right after activation.
        continueRelearning = true;
    }

    /**
     * Walks the list in order and checks the stop flag before each channel. A stop therefore takes
     * effect once the current channel is finished, and the remaining channels are skipped; the
     * first ChannelException ends the walk and propagates to the caller.
     */
    private void relearnChannelsConfigurationFromBus(List<Channel> channels) throws ChannelException {
        for (Iterator<Channel> iterator = channels.iterator(); iterator.hasNext() && continueRelearning;) {
            relearnChannelConfigurationFromBus(iterator.next());
        }
    }

    @Override
    public void stopRelearning() {
        // Only clears the flag: a channel already being read still completes, including its save
        // and its event.
        continueRelearning = false;
    }

    @Override
    public void relearnProductConfigurationFromBus(Product product) throws ChannelException {
        // Reset here so that a stop requested during an earlier product does not block this one. A
        // stop issued during this call still ends both loops below.
        continueRelearning = true;
        logger.debug("Product Id :" + product.getId() + " - " + product.getIndividualAddress().toString());

        ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();

        // Device channels are relearned before the basic or generic ones. Both lists are fetched
        // by the same product id and differ only in the isDevice flag.
        Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(product.getId())).withIsDevice(true).build();
        List<Channel> channelsDevice = channelDAO.getChannels(filterDevice);
        relearnChannelsConfigurationFromBus(channelsDevice);

        // If a stop arrived during the device loop, this list is still fetched, but its loop runs
        // no channel because the flag is checked before the first one.
        Map<String, Object> filterOthers = channelFilterBuilder.withProductIds(Arrays.asList(product.getId())).withIsDevice(false).build();
        List<Channel> channelsBasicOrGeneric = channelDAO.getChannels(filterOthers);
        relearnChannelsConfigurationFromBus(channelsBasicOrGeneric);
    }

    /**
     * Order matters. The function parameter of a generic channel is handled first, so that
     * relearnOtherParameters reads from the functional blocks as they stand once that value has
     * been applied. The save and the UPDATED event come last so that they reflect every value
     * read; a ChannelException thrown before them leaves the channel unsaved and posts no event.
     */
    private void relearnChannelConfigurationFromBus(Channel channel) throws ChannelException {
        if (channel.isGenericChannel()) {
            relearnFunctionParameter(channel);
        }
        relearnOtherParameters(channel);
        relearningChannelUtils.readGroupAddresses(channel);

        channelKnxService.readLabelsFromBus(channel);

        channelDAO.updateChannelInConfiguration(channel);
        postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", channel);
    }

    /**
     * When the value read from the bus differs from the stored one, the parameter takes the new
     * value and MamcSwitchService receives the new and the previous values. Equal values cause no
     * write and no switch call. BigDecimal.equals also compares scale, so 1.0 and 1.00 count as
     * different.
     */
    private void relearnOtherParameters(Channel channel) throws ChannelException {
        for (FunctionalBlock bloc : channel.getFunctionalBlocks()) {
            for (Parameter param : bloc.getParameters()) {
                // A parameter without a start index is not read and keeps its current value.
                if (param.getStartIndex() == null) {
                    continue;
                }

                // Holds the value stored before the bus read; it is passed as the previous value
                // when the switch service is called.
                BigDecimal defaultValue = param.getValue();
                BigDecimal readValue = channelKnxService.readParameterValueFromBus(channel, param, bc);
                if (!defaultValue.equals(readValue)) {
                    param.setValue(readValue);
                    mamcSwitchService.switchMamcChannels(channel, param, readValue, defaultValue, true);
                }
            }
        }
    }

    /**
     * Precondition: the caller has checked isGenericChannel, so the cast succeeds. The read value
     * becomes the function parameter's value before the function object index is looked up from
     * the channel. The same value, truncated to an int by intValue, is then used to create the
     * parameters read from the bus. A null read is only logged and leaves the channel's parameter
     * and blocks as they were.
     */
    private void relearnFunctionParameter(Channel channel) throws ChannelException {
        // The catalog is fetched before the bus read, so it is fetched even when the read then
        // returns null.
        ChannelCatalog channelCatalog = catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());

        GenericChannel channelAsGenericChannel = (GenericChannel) channel;

        BigDecimal ajs = relearningChannelUtils.readAjsValueOnBus(channelAsGenericChannel);

        if (ajs != null) {
            channelAsGenericChannel.getFunctionParameter().setValue(ajs);
            int functionObjectIndex = relearningCataloglUtils.findFunctionObjectIndexFromChannelOfProductByFunctionParameterValue(channel);
            Map<Long, Parameter> parameters = relearningChannelUtils.createParametersByAjsAndReadValuesOnBus(channelCatalog, ajs.intValue(), functionObjectIndex, channelAsGenericChannel);

            relearningCataloglUtils.recreateFunctionalBlocksAccordingFunctionParameterValue(channelCatalog, channelAsGenericChannel, functionObjectIndex, parameters);
        } else {
            logger.error("AJS Value is NULL");
        }
    }

    /**
     * The properties carry the channel id, plus the catalog reference and the state as strings,
     * each null when absent. EventAdmin.postEvent delivers asynchronously, so handlers may run
     * after this method has returned.
     */
    private void postEvent(String topic, Channel channel) {
        Map<String, Object> params = new HashMap<>();
        params.put("channel.id", channel.getId());
        params.put("channeltype", channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString());
        params.put("State", channel.getState() == null ? null : channel.getState().toString());

        eventAdminService.postEvent(new Event(topic, params));
    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * Each unbind clears its field only when the departing service is the one held, so a
     * replacement bound before the old service is unbound is kept.
     */
    protected void unbindEventAdminService(EventAdmin eventAdminService) {
        if (this.eventAdminService == eventAdminService) {
            this.eventAdminService = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO channelDAO) {
        if (this.channelDAO == channelDAO) {
            this.channelDAO = null;
        }
    }

    protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(ChannelKnxService channelKnxService) {
        if (this.channelKnxService == channelKnxService) {
            this.channelKnxService = null;
        }
    }

    protected void bindMamcSwitchService(MamcSwitchService mamcSwitchService) {
        this.mamcSwitchService = mamcSwitchService;
    }

    protected void unbindMamcSwitchService(MamcSwitchService mamcSwitchService) {
        if (this.mamcSwitchService == mamcSwitchService) {
            this.mamcSwitchService = null;
        }
    }

    protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        if (this.groupAddressRepository == groupAddressRepository) {
            this.groupAddressRepository = null;
        }
    }

    protected void bindSupervisionService(SupervisionLinkService supervisionService) {
        this.supervisionService = supervisionService;
    }

    protected void unbindSupervisionService(SupervisionLinkService supervisionService) {
        if (this.supervisionService == supervisionService) {
            this.supervisionService = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService catalogService) {
        if (this.catalogService == catalogService) {
            this.catalogService = null;
        }
    }

    protected void bindParameterFactory(ParameterFactory parameterFactory) {
        this.parameterFactory = parameterFactory;
    }

    protected void unbindParameterFactory(ParameterFactory parameterFactory) {
        if (this.parameterFactory == parameterFactory) {
            this.parameterFactory = null;
        }
    }

}
