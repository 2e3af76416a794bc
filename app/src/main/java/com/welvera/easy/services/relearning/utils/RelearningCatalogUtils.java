/*
 * Rebuilds a generic channel's catalog-derived state from its function parameter (AJS) value
 * during relearning. Both public methods first ask the catalog service for the ChannelOfProduct
 * matching the channel's context and index. The first resolves the function object index from the
 * AJS and stores it on the channel. The second uses an AJS, an object index and a map of read
 * parameters to find matching user functions, rebuild the functional blocks and copy the read
 * values onto the channel's parameters.
 */
package com.welvera.easy.services.relearning.utils;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.GenericChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelearningCatalogUtils {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private CatalogService catalogService;
    private ChannelDAO channelDAO;
    private ParameterFactory parameterFactory;

    public RelearningCatalogUtils(CatalogService catalogService,
                                  ChannelDAO channelDAO,
                                  ParameterFactory parameterFactory) {
        this.catalogService = catalogService;
        this.channelDAO = channelDAO;
        this.parameterFactory = parameterFactory;
    }

    public int findFunctionObjectIndexFromChannelOfProductByFunctionParameterValue(Channel channel) {
        // The current object index is passed to the lookup and then overwritten with the result,
        // so a repeated call starts from the new value.
        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(), channel.getIndex());
        int functionObjectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, channel.getFunctionParameter().getValue().intValue(), channel.getObjectIndex());
        channel.setObjectIndex(functionObjectIndex);
        return functionObjectIndex;
    }

    public void recreateFunctionalBlocksAccordingFunctionParameterValue(ChannelCatalog channelCatalog, GenericChannel genericChannel, int functionObjectIndex, Map<Long, Parameter> parameters) {
        // The AJS as an int drives both the user-function lookup and the functional block creation
        // below.
        int ajsAsInt = genericChannel.getFunctionParameter().getValue().intValue();
        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(genericChannel.getContext(),
                genericChannel.getIndex());
        Collection<UserFunctionOfChannel> correspondingUserFunctionOfChannel = catalogService.findUserFunctionOfChannel(channelCatalog,
                ajsAsInt, parameterFactory.fromMapOfParameter(parameters).values(), genericChannel.getSubunit(),
                channelOfProduct);
        // With no matching user function the channel is left unchanged apart from a debug log.
        if (!CollectionUtils.isNullOrEmpty(correspondingUserFunctionOfChannel)) {
            logger.debug("GenericChannel relearning : ChannelRef {} - AJS {} - UserFunction Ids {}", genericChannel.getChannelCatalogReference().toString(), ajsAsInt,
                    Arrays.toString(correspondingUserFunctionOfChannel.toArray()));
            // Ids are added to the channel's existing collection, while the functional blocks
            // below are cleared and fully replaced.
            for (UserFunctionOfChannel userFunction : correspondingUserFunctionOfChannel) {
                genericChannel.getUserFunctionIds().add(userFunction.getId());
            }
            genericChannel.getFunctionalBlocks().clear();
            genericChannel.getFunctionalBlocks().addAll(channelDAO.createFunctionnalBlock(genericChannel, channelCatalog, ajsAsInt, functionObjectIndex,
                    genericChannel.getPropertyId(), channelOfProduct));
            // Runs after the blocks are rebuilt, copying the read values onto the channel's
            // parameter list by name.
            fillParameters(genericChannel, parameters);
        } else {
            logger.debug("No UserFunction found");
        }
    }

    /**
     * For each read parameter only the first channel parameter with the same name takes its value,
     * because of the break; read parameters with no match are ignored. Example: read {mode = 2}
     * against channel parameters [mode, mode] sets only the first. Channel parameter names must be
     * non-null, since equals is called on them.
     */
    private void fillParameters(final GenericChannel channelAsGenericChannel, Map<Long, Parameter> parameters) {
        for (Parameter readParameter : parameters.values()) {
            for (Parameter parametersOfFunctionalBlock : channelAsGenericChannel.getParameterList()) {
                if (parametersOfFunctionalBlock.getName().equals(readParameter.getName())) {
                    parametersOfFunctionalBlock.setValue(readParameter.getValue());
                    break;
                }
            }
        }
    }

}
