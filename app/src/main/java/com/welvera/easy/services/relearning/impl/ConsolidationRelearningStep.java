/*
 * Rebuilds shared address and link data after the products have been relearned, working on the
 * whole product list at once, since the per-product process hook is empty. processList runs four
 * passes in a fixed order: it seeds the individual address repository, rebuilds the group address
 * repository, realigns channel sub-units with the datapoints their links use, and re-checks user
 * functions for group links. The sub-unit pass runs before the category pass, and the category
 * pass re-reads channels from channelDAO afterwards. A ChannelException for one link or channel is
 * logged and the loop moves on to the next one.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component(factory = "ConsolidationRelearningStepFactory")
public class ConsolidationRelearningStep extends AbstractGenericLinearWorkflowStep
        implements RelearningStep {

    @Reference
    private GroupAddressRepository groupAddressRepository;
    @Reference
    private IndividualAddressRepository individualAddressRepository;
    @Reference
    private ChannelManager channelManager;
    @Reference
    private ChannelDAO channelDAO;
    @Reference
    private GroupLinkDAO linkDAO;
    @Reference
    private CatalogService catalogService;
    @Reference
    private GroupLinkHelper groupLinkHelper;
    @Reference
    private ParameterFactory parameterFactory;
    @Reference
    private KnxCouplerService couplerService;

    protected String getServiceDescription() {
        return "Product Relearning Process - Consolidate Data";
    }

    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningConsolidatingEvent/";
    }

    /**
     * Left empty because all work happens in processList, which receives the full product list in
     * one call.
     */
    protected void process(ListIterator<Product> iterator) {
    }

    @Override
    protected void processList(List<Product> products) {
        // Each later pass reads repositories and DAOs, so the address repositories are filled
        // before sub-units and user functions are touched.
        individualAddressRepository.initializeWithProducts(products);
        initializeGroupAddressRepository();
        // Runs before checkCategory, so any function change made by changeFunctionBySubUnit is
        // already in place when checkCategory re-reads the input channels from channelDAO.
        checkSubUnit();
        checkCategory();
    }

    private void checkCategory() {
        // Group links are fetched again here rather than shared with checkSubUnit, so this pass
        // sees whatever is stored when it runs.
        Collection<GroupLink> groupLinks = linkDAO.findAll();

        for (GroupLink groupLink : groupLinks) {
            // The try sits inside the loop, so a ChannelException on one group link is logged and
            // the remaining links are still checked.
            try {
                changeUserFunctionAccordingToCategory(groupLink);
            } catch (ChannelException e) {
                logger.error("An error occurs during checkCategory process", e);
            }
        }
    }

    private void changeUserFunctionAccordingToCategory(GroupLink groupLink) throws ChannelException {
        // A link with no input channel ids has nothing to compare against the catalog, so it is
        // skipped without loading any channels.
        if (groupLink == null
                || CollectionUtils.isNullOrEmpty(groupLink.getInputChannelIds())) {
            return;
        }

        ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
        Map<String, Object> filterChannels = channelFilterBuilder.withChannelIds(new ArrayList<>(groupLink.getInputChannelIds())).build();
        Collection<Channel> inputChannels = channelDAO.getChannels(filterChannels);

        // Only the input channels decide whether a checkout happens, but the checkout itself works
        // on every channel of the link.
        boolean shouldCheckoutUserFunction = shouldCheckoutUserFunction(inputChannels);

        if (shouldCheckoutUserFunction) {
            filterChannels.clear();
            // The filter is rebuilt from getAllChannelIds, so non-input channels of the link are
            // passed to checkoutUserFunctions as well.
            filterChannels = channelFilterBuilder.withChannelIds(new ArrayList<>(groupLink.getAllChannelIds())).build();
            groupLinkHelper.checkoutUserFunctions(new ArrayList<>(channelDAO.getChannels(filterChannels)), Arrays.asList(groupLink));

            // Only the input channels are saved and announced here; the other channels handed to
            // checkoutUserFunctions are not written by this method.
            for (Channel inputChannel : inputChannels) {
                channelDAO.updateChannelInConfigurationAndSendEvent(inputChannel);
            }
        }
    }

    /**
     * The flag is overwritten by every qualifying channel, so the last qualifying input channel
     * decides the result. For example, input A finds user functions and input B finds none, giving
     * false. A channel that fails the null checks leaves the previous value as it was.
     */
    private boolean shouldCheckoutUserFunction(Collection<Channel> inputChannels) {
        boolean shouldCheckoutUserFunction = false;
        ChannelCatalog channelCatalog;

        for (Channel inputChannel : inputChannels) {
            // The catalog lookup runs before the guard, so it happens even for channels that are
            // then skipped.
            channelCatalog = catalogService.getChannelCatalog(inputChannel.getChannelCatalogReference().getBytes());
            if (inputChannel.getFunctionParameter() != null && inputChannel.getFunctionParameter().getValue() != null
                    && !CollectionUtils.isNullOrEmpty(inputChannel.getFunctionalBlocks())) {
                int functionParameterValue = inputChannel.getFunctionParameter().getValue().intValue();
                // Only the first functional block's parameter map is compared against the catalog;
                // any further blocks are ignored.
                Map<Long, Parameter> parameterMap = inputChannel.getFunctionalBlocks().iterator().next().getMapParameters();
                // The parameter map is converted to catalog parameter objects and only its values
                // are kept; the map keys are dropped before the user-function search.
                Collection<ParametersOfUserFunction.Parameter> catalogParameters = parameterFactory.fromMapOfParameter(parameterMap).values();
                shouldCheckoutUserFunction = !CollectionUtils.isNullOrEmpty(catalogService.findUserFunctionsOfChannel(channelCatalog,
                        functionParameterValue,
                        catalogParameters));
            }
        }
        return shouldCheckoutUserFunction;
    }

    /**
     * Collects group addresses from every datapoint of every channel returned for a null filter,
     * adds coupler translations, and hands the whole set to the repository in a single initialize
     * call.
     */
    private void initializeGroupAddressRepository() {
        Collection<Channel> channels = channelDAO.getChannels(null);
        // A HashSet merges addresses that are equal under GroupAddress.equals when several
        // datapoints share one address.
        Collection<GroupAddress> groupAddresses = new HashSet<>();

        for (Channel channel : channels) {
            for (DataPoint dataPoint : channel.getDatapointList()) {
                groupAddresses.addAll(dataPoint.getAddressSet());
            }
        }

        // Translations are added only when a coupler is available and its translation map is
        // non-empty. Only the map values, the translated addresses, go into the set.
        if (couplerService.isCouplerAvailable() && !CollectionUtils.isMapNullOrEmpty(couplerService.getTranslations())) {
            groupAddresses.addAll(couplerService.getTranslations().values());
        }
        groupAddressRepository.initialize(groupAddresses, true);
    }

    /**
     * Walks every link of every group link. Each input entry maps a channel id (key) to a
     * datapoint id (value) on that channel.
     */
    private void checkSubUnit() {
        Collection<GroupLink> groupLinks = linkDAO.findAll();

        for (GroupLink groupLink : groupLinks) {
            Collection<Link> links = groupLink.getLinks();
            for (Link link : links) {
                Map<Long, Long> inputsChannelDatapoint = link.getInputsChannelDatapoint();
                for (Map.Entry<Long, Long> entry : inputsChannelDatapoint.entrySet()) {
                    checkSubUnits(entry);
                }
            }
        }
    }

    /**
     * Changes a channel's function when the datapoint it is linked through has a different
     * sub-unit. For example, a channel with sub-unit 1 linked through a datapoint with sub-unit 2
     * leads to changeFunctionBySubUnit(channel, 2). Channels whose sub-unit is
     * CHANNEL_UNDEFINED_SUBUNIT are never changed.
     */
    private void checkSubUnits(Map.Entry<Long, Long> entry) {
        Channel channel = channelDAO.getChannel(entry.getKey());
        DataPoint dataPoint = channel.getDataPoint(entry.getValue());
        int datapointSubUnit = dataPoint.getSubUnit();
        Integer channelSubunit = channel.getSubunit();
        if (!ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(channelSubunit) && datapointSubUnit != channelSubunit) {
            try {
                channelManager.changeFunctionBySubUnit(channel, datapointSubUnit);
            } catch (ChannelException e) {
                logger.error("An error occurs while changing subUnitOfChannel", e);
            }
        }
    }

    @Override
    public RelearningProgressInfo getProgressInfo() {
        // Returns the inherited progress object, which can be null; beforeProcess guards against
        // that case.
        return relearningProgressInfo;
    }

    @Override
    protected void beforeProcess() {
        // The base setup runs first, so the step label set here is not overwritten by it.
        super.beforeProcess();
        if (relearningProgressInfo != null) {
            relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
        }
    }

    @SuppressWarnings("unused")
    protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    @SuppressWarnings("unused")
    protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        if (this.groupAddressRepository == groupAddressRepository) {
            this.groupAddressRepository = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
        this.individualAddressRepository = individualAddressRepository;
    }

    @SuppressWarnings("unused")
    protected void unbindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
        if (this.individualAddressRepository == individualAddressRepository) {
            this.individualAddressRepository = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindChannelManager(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    @SuppressWarnings("unused")
    protected void unbindChannelManager(ChannelManager channelManager) {
        if (this.channelManager == channelManager) {
            this.channelManager = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    @SuppressWarnings("unused")
    protected void unbindChannelDAO(ChannelDAO channelDAO) {
        if (this.channelDAO == channelDAO) {
            this.channelDAO = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindLinkDAO(GroupLinkDAO linkDAO) {
        this.linkDAO = linkDAO;
    }

    @SuppressWarnings("unused")
    protected void unbindLinkDAO(GroupLinkDAO linkDAO) {
        if (this.linkDAO == linkDAO) {
            this.linkDAO = null;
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

    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper = groupLinkHelper;
    }

    protected void unbindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        if (this.groupLinkHelper == groupLinkHelper) {
            this.groupLinkHelper = null;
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

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService couplerService) {
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }

}
