/*
 * Builds and looks up group links between channels, as an OSGi component whose six service
 * references are set through the bind and unbind methods. createLinks places the given channels
 * into a GroupLinkMap keyed by transmitter group addresses, using the coupler's address
 * translations. It skips transmitter addresses of the auto-link type, and for each input and
 * output datapoint pair it asks channelUtils which channel is the controller. It then builds a
 * Link with the controller on the input side and appends it to a group link found by that
 * controller as transmitter, or to a new one. The lookup methods query the DAO and filter links by
 * channel id, and checkoutUserFunctions narrows an input channel's user function using its output
 * channels' catalog categories.
 */
package com.welvera.easy.services.channel.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.filter.ChannelIdPredicate;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.filtering.UserFunctionByCategoryIdPredicate;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.channel.utils.DataPointChannelWrapper;
import com.welvera.easy.services.channel.utils.GroupLinkMap;
import com.welvera.easy.services.channel.utils.InternalGroupLink;
import com.welvera.easy.services.channel.utils.TransmitterGroupAddresses;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.services.link.filtering.ResourceFilterGroupLink;
import com.welvera.easy.services.link.filtering.ResourceFilterLink;
import com.welvera.easy.services.link.impl.LinkBuilder;
import com.welvera.easy.services.link.rules.RulesManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(GroupLinkHelper.class)
public class GroupLinkHelperImpl implements GroupLinkHelper {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private LinkBuilder linkBuilder;

    @Reference
    private GroupLinkDAO linkDao;

    @Reference
    private ChannelUtils channelUtils;

    @Reference
    private RulesManager rulesManager;

    @Reference
    private KnxCouplerService couplerService;

    @Reference
    private CatalogService catalogService;

    /**
     * Rule names, rebuilt with one entry on each activation and emptied on deactivation.
     */
    private List<String> rules;

    @Activate
    protected void activate() {
        // A new list is made on every activation, so a component that is activated again still
        // holds exactly one rule name rather than a growing list.
        rules = new ArrayList<String>();
        rules.add("ConnectionCodeRule");
    }

    @Deactivate
    protected void deactivate() {
        rules.clear();
    }

    @Override
    public List<Link> getLinksOfChannels(GroupLink groupLink, Collection<Long> channelIds) throws GroupLinkException {
        // The whole id collection goes under the single "channel.id" key, so one filter pass over
        // the group link's own links handles every requested channel; the result is copied into a
        // new list the caller may change.
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("channel.id", channelIds);
        return new ArrayList<Link>(new ResourceFilterLink().filter(groupLink.getLinks(), filter));

    }

    @Override
    public List<Link> getLinksOfChannels(Collection<Long> channelIds) throws GroupLinkException {
        List<Link> links = new ArrayList<Link>();
        List<Long> seenGroupLinkIds = new ArrayList<Long>();
        // Group links are looked up once per channel id. A group link holding two of the given ids
        // is found twice, but its matching links are added only the first time.
        for (Long channelId : channelIds) {
            // Each DAO query uses a one-element list, so the group links returned are those
            // containing this particular channel.
            List<GroupLink> groupLinksWithChannel = linkDao.find(FilterFactory.getFilter("channel.id",
                    Arrays.asList(channelId)));

            for (GroupLink groupLink : groupLinksWithChannel) {
                if (!seenGroupLinkIds.contains(groupLink.getId())) {
                    seenGroupLinkIds.add(groupLink.getId());
                    // The full id collection is passed, not just the current id. For ids {1, 2}
                    // and one group link holding both, the first iteration adds links for channels
                    // 1 and 2, and the second iteration finds the same group link and skips it.
                    links.addAll(getLinksOfChannels(groupLink, channelIds));
                }
            }
        }
        return links;
    }

    @Override
    public List<Link> initLinksWithoutAddress(Collection<Long> inputChannelIds, Collection<Long> outputChannelIds)
            throws GroupLinkException {
        List<Link> links = new ArrayList<Link>();
        // When either side is null or empty, an empty list is returned and neither channelUtils
        // nor linkBuilder is called.
        if (!CollectionUtils.isNullOrEmpty(inputChannelIds) && !CollectionUtils.isNullOrEmpty(outputChannelIds)) {
            List<Channel> inputChannels = channelUtils.filterChannels(inputChannelIds);
            List<Channel> outputChannels = channelUtils.filterChannels(outputChannelIds);
            links.addAll(linkBuilder.create(inputChannels, outputChannels));
        }
        return links;
    }

    @Override
    public Collection<GroupLink> createLinks(Collection<MappableChannel> channelsToLink) throws GroupLinkException {

        // Uses the translation table of whichever coupler the coupler service currently has set.
        return createLinks(channelsToLink, couplerService.getTranslations());
    }

    public Collection<GroupLink> createLinks(Collection<MappableChannel> channelsToLink,
            Map<ExtendedGroupAddress, GroupAddress> translations, SerialNumber couplerSn) throws GroupLinkException {

        // The coupler is set before delegating because the coupler service is stateful and is also
        // handed to the GroupLinkMap. The change stays in effect for later callers of this
        // component.
        couplerService.setCoupler(couplerSn);
        return createLinks(channelsToLink, translations);

    }

    public Collection<GroupLink> createLinks(Collection<MappableChannel> channelsToLink,
            Map<ExtendedGroupAddress, GroupAddress> translations) throws GroupLinkException {

        // Two phases: first group datapoints by transmitter address, then turn each group into
        // links.
        GroupLinkMap groupLinkMap = initializeGroupLinkMap(channelsToLink, translations);
        Map<Long, GroupLink> createGroupLinkMap = buildGroupLinks(groupLinkMap);

        return createGroupLinkMap.values();
    }

    /**
     * Orients the link so the command channel is the input. For channel id 5 and linked channel id
     * 9 with command id 9, the input becomes 9 with linkedAddress and the output becomes 5 with
     * address. For any other command id, 5 is the input and 9 the output.
     */
    @SuppressWarnings("boxing")
    private Link createLink(Long commandChannelId, MappableChannel channel, DataPoint datapoint, GroupAddress address,
            MappableChannel linkedChannel, DataPoint linkedDatapoint, GroupAddress linkedAddress) {
        Link linkToAdd = new Link();
        if (linkedChannel.getId().equals(commandChannelId)) {
            linkToAdd.getInputsChannelDatapoint().put(linkedChannel.getId(), linkedDatapoint.getId());
            linkToAdd.setInputGroupAddress(linkedAddress);

            linkToAdd.getOutputsChannelDatapoint().put(channel.getId(), datapoint.getId());
            linkToAdd.setOutputGroupAddress(address);
        } else {
            linkToAdd.getInputsChannelDatapoint().put(channel.getId(), datapoint.getId());
            linkToAdd.setInputGroupAddress(address);

            linkToAdd.getOutputsChannelDatapoint().put(linkedChannel.getId(), linkedDatapoint.getId());
            linkToAdd.setOutputGroupAddress(linkedAddress);
        }
        return linkToAdd;
    }

    /**
     * Returns either an existing group link with the link appended, or a new one holding only this
     * link. The caller must store the result back in the map for later lookups to see it.
     */
    private GroupLink addLinkToGroupLink(Long masterChannelId, Link linkToAdd, Map<Long, GroupLink> grouplinkMap)
            throws GroupLinkException {
        GroupLink groupLink = getGroupLinksByTransmitterChannel(masterChannelId, grouplinkMap);
        if (groupLink == null) {
            groupLink = createGroupLinkWithLink(linkToAdd);
        } else {
            groupLink.getOutputChannelIds().add(linkToAdd.getOutputChannelId());
            groupLink.getLinks().add(linkToAdd);
        }
        return groupLink;
    }

    @Override
    public void checkoutUserFunctions(Collection<MappableChannel> mappableChannels, Collection<GroupLink> groupLinks) {

        // Acts only when a group link's input channel is among the given channels and offers more
        // than one user function. When several input ids match, only the first matched channel is
        // used.
        for (GroupLink groupLink : groupLinks) {
            Collection<MappableChannel> inputChannels = filterChannelById(mappableChannels,
                    groupLink.getInputChannelIds());
            if (!inputChannels.isEmpty()) {
                MappableChannel inputChannel = inputChannels.iterator().next();
                List<Integer> userFunctionIds = inputChannel.getUserFunctionIds();
                if (userFunctionIds.size() > 1) {
                    Collection<MappableChannel> outputChannels = filterChannelById(mappableChannels,
                            groupLink.getOutputChannelIds());
                    selectUniqueUserFunction(outputChannels, groupLink, inputChannel, userFunctionIds);
                }
            }
        }
    }

    /**
     * For each output channel, looks up its catalog category and takes the first of the input's
     * user functions in that category. Each match overwrites the previous one, so the last
     * matching output wins. With outputs X in category 3 and Y in category 7, and functions F1 in
     * 3 and F2 in 7, the input ends with F2.
     */
    private void selectUniqueUserFunction(Collection<MappableChannel> outputChannels, GroupLink groupLink,
            MappableChannel inputChannel, List<Integer> userFunctionIds) {

        Collection<UserFunction> userFunctions = catalogService.getUserFunctions(userFunctionIds);

        Collection<Long> outputChannelIds = groupLink.getOutputChannelIds();
        for (Long outputChannelId : outputChannelIds) {
            // next() throws NoSuchElementException if an output channel id of the group link is
            // not among outputChannels.
            MappableChannel mappableChannel = filterChannelById(outputChannels, Arrays.asList(outputChannelId))
                    .iterator().next();

            // The catalog reference's bytes are the lookup key for the channel catalog.
            ChannelCatalog channelCatalog = catalogService.getChannelCatalog(mappableChannel.getChannelCatalogReference()
                    .getBytes());
            int categoryId = channelCatalog.getCategoryid();
            Collection<UserFunction> filtedUserFunction = filterUserFunctionsByCategoryId(userFunctions, categoryId);

            if (!CollectionUtils.isNullOrEmpty(filtedUserFunction)) {
                Integer userFunctionId = filtedUserFunction.iterator().next().getId();

                inputChannel.setUserFunctionId(userFunctionId);
            } else {
                logger.debug("no user function for category of id " + categoryId);
            }

        }

    }

    private Collection<UserFunction> filterUserFunctionsByCategoryId(Collection<UserFunction> userFunctions,
            int categoryId) {
        Predicate<UserFunction> predicate = new UserFunctionByCategoryIdPredicate(Arrays.asList(categoryId));
        // Guava returns a live filtered view over userFunctions rather than a copy, so it is
        // evaluated on each iteration.
        return Collections2.filter(userFunctions, predicate);
    }

    private Collection<MappableChannel> filterChannelById(Collection<MappableChannel> mappableChannels,
            Collection<Long> channelIds) {
        List<Predicate<MappableChannel>> predicates = new ArrayList<Predicate<MappableChannel>>();
        predicates.add(new ChannelIdPredicate(channelIds));
        return new ResourceFilterChannel().filter(mappableChannels, predicates);
    }

    /**
     * Each id list stays empty unless the opposite side of the link is non-empty: input ids are
     * set only when outputs exist, and output ids only when inputs exist. The new group link has a
     * null id and state OK.
     */
    private GroupLink createGroupLinkWithLink(Link link) throws GroupLinkException {

        logger.debug("create the grouplink");
        List<Long> inputChannelIds = new ArrayList<Long>();
        List<Long> outputChannelIds = new ArrayList<Long>();
        // Arrays.asList gives a fixed-size list, so code that adds to these lists depends on how
        // GroupLink stores them.
        if (!link.getOutputsChannelDatapoint().isEmpty()) {
            inputChannelIds = Arrays.asList(link.getInputChannelId());
            logger.debug("create the grouplink with input Channel " + inputChannelIds);
        }

        if (!link.getInputsChannelDatapoint().isEmpty()) {
            outputChannelIds = Arrays.asList(link.getOutputChannelId());
            logger.debug("create the grouplink with output Channel " + outputChannelIds);
        }

        GroupLink groupLink = new GroupLink(null, inputChannelIds, outputChannelIds);
        groupLink.getLinks().add(link);
        groupLink.setState(LinkState.OK);
        return groupLink;
    }

    /**
     * Returns the first group link in the map whose transmitter matches the given id, or null when
     * none does.
     */
    private GroupLink getGroupLinksByTransmitterChannel(Long transmitterId, Map<Long, GroupLink> grouplinkMap) {
        GroupLink foundGroupLink = null;

        Map<String, Object> filter = FilterFactory.getFilter(LinkConstants.TRANSMITTER_ID.getValue(), transmitterId);

        List<GroupLink> groupLinks = filterGroupLinks(grouplinkMap, filter);

        if (!groupLinks.isEmpty()) {
            foundGroupLink = groupLinks.iterator().next();
        }

        return foundGroupLink;
    }

    private List<GroupLink> filterGroupLinks(Map<Long, GroupLink> grouplinkMap, Map<String, Object> filter) {
        // Filters a copy of the map values, so the map itself is not changed by filtering.
        ArrayList<GroupLink> groupLinksToFiltered = new ArrayList<GroupLink>(grouplinkMap.values());
        Collection<GroupLink> filteredGroupLinks = new ResourceFilterGroupLink().filter(groupLinksToFiltered, filter);
        return new ArrayList<GroupLink>(filteredGroupLinks);
    }

    private GroupLinkMap initializeGroupLinkMap(Collection<MappableChannel> channelsToLink,
            Map<ExtendedGroupAddress, GroupAddress> translations) {
        // The map gets both the translation table and the coupler service, and channels are added
        // in the iteration order of the input collection.
        GroupLinkMap groupLinkMap = new GroupLinkMap(translations, couplerService);
        for (MappableChannel channel : channelsToLink) {
            groupLinkMap.addChannel(channel);
        }
        return groupLinkMap;
    }

    private GroupAddress getGroupAddress(MappableChannel channel, TransmitterGroupAddresses ga) {
        // Only the TP media type selects the TP address. Any other type, including a null media
        // type, falls through to the RF address.
        if (MediaType.TP.equals(channel.getMediaType())) {
            return ga.getTpAddress();
        }

        return ga.getRfAddress();
    }

    private Map<Long, GroupLink> buildGroupLinks(GroupLinkMap groupLinkMap) throws GroupLinkException {
        Map<Long, GroupLink> groupLinksMap = new HashMap<Long, GroupLink>();
        for (TransmitterGroupAddresses ga : groupLinkMap.getTransmitterAddresses()) {

            // A transmitter is skipped if either its TP or its RF address is of the auto-link
            // type. A null address counts as not auto-link.
            if (!isAutolinkAddress(ga.getTpAddress()) && !isAutolinkAddress(ga.getRfAddress())) {
                InternalGroupLink internalGroupLink = groupLinkMap.getInternalGroupLink(ga);
                // Groups without link information yield no links and leave the result map
                // unchanged.
                if (internalGroupLink.hasLinkInformations()) {
                    createLinks(groupLinksMap, ga, internalGroupLink);
                }
            }
        }
        return groupLinksMap;
    }

    private boolean isAutolinkAddress(GroupAddress ga) {
        return ga != null && TypeGroupAddress.AUTO_LINK.equals(ga.getType());
    }

    private void createLinks(Map<Long, GroupLink> groupLinksMap, TransmitterGroupAddresses ga,
            InternalGroupLink internalGroupLink) throws GroupLinkException {
        // Every input datapoint is paired with every output datapoint, so 2 inputs and 3 outputs
        // give 6 calls.
        for (DataPointChannelWrapper inputDp : internalGroupLink.getInputsDatapoints()) {
            for (DataPointChannelWrapper outputDp : internalGroupLink.getOutputsDatapoints()) {
                createLinkBetweenDatapoints(groupLinksMap, ga, inputDp, outputDp);
            }
        }
    }

    private void createLinkBetweenDatapoints(Map<Long, GroupLink> grouplinkMap, TransmitterGroupAddresses ga,
            DataPointChannelWrapper inputDp, DataPointChannelWrapper outputDp) throws GroupLinkException {

        MappableChannel channelOfInputDatapoint = inputDp.getChannel();
        MappableChannel channelOfOutputDatapoint = outputDp.getChannel();
        // A null result from getController means neither channel controls the other, and no link
        // is made for this pair.
        Long commandChannelId = channelUtils.getController(channelOfInputDatapoint, channelOfOutputDatapoint,
                channelOfOutputDatapoint.getId());

        if (commandChannelId != null) {
            Link createdLink = createLink(commandChannelId, channelOfInputDatapoint, inputDp.getDatapoint(),
                    getGroupAddress(channelOfInputDatapoint, ga), channelOfOutputDatapoint, outputDp.getDatapoint(),
                    getGroupAddress(channelOfOutputDatapoint, ga));

            // The group link is keyed by transmitter through the filter lookup, but stored in the
            // map under its own id.
            GroupLink groupLink = addLinkToGroupLink(commandChannelId, createdLink, grouplinkMap);
            grouplinkMap.put(groupLink.getId(), groupLink);
        }
    }

    /**
     * Bind methods simply replace the reference.
     */
    protected void bindLinkBuilder(LinkBuilder linkBuilder) {
        this.linkBuilder = linkBuilder;
    }

    /**
     * Unbind clears the field only when it holds the same instance. A replacement bound before the
     * old one is unbound therefore survives; the later unbinds follow the same rule.
     */
    protected void unbindLinkBuilder(LinkBuilder builder) {
        if (linkBuilder == builder) {
            linkBuilder = null;
        }
    }

    /**
     * Used only by the multi-channel getLinksOfChannels lookup.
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
     * Provides both the channel filtering by id and the choice of controller channel for each
     * datapoint pair.
     */
    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    protected void unbindChannelUtils(ChannelUtils utils) {
        if (channelUtils == utils) {
            channelUtils = null;
        }
    }

    protected void bindRulesManager(RulesManager rulesManager) {
        this.rulesManager = rulesManager;
    }

    protected void unbindRulesManager(RulesManager manager) {
        if (rulesManager == manager) {
            rulesManager = null;
        }
    }

    /**
     * Shared by createLinks, which reads its translations or sets its coupler, and by every
     * GroupLinkMap built here.
     */
    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (couplerService == service) {
            couplerService = null;
        }
    }

    /**
     * Used only while selecting a unique user function, for user function and channel catalog
     * lookups.
     */
    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }

}
