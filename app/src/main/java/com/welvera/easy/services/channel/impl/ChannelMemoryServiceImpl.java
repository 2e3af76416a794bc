/*
 * Writes values into a channel's parameters and rebuilds its functional blocks from catalog data.
 * updateParamsOfFunctionalBlocks takes name/value pairs from the user function, or else from the
 * function defaults. It converts each value through the catalog-selected convertor and stores it
 * as text on every channel parameter with that name. replaceFunctionalBlocksInChannel keeps a
 * reference to the first current block and resolves a new object index by AJS. It swaps in
 * DAO-created blocks, then carries matching private parameter values over from the kept block into
 * the first new block.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.ChannelMemoryService;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the possibility to access the default parameter controller of the TXA, from the channel parameter in the
 * channel. Methods for modification <b>must not</b> create a snapshot modification.
 */
@Component
@Service(ChannelMemoryService.class)
public class ChannelMemoryServiceImpl implements ChannelMemoryService {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Only used to build the replacement functional blocks.
     */
    @Reference
    private ChannelDAO channelDAO;

    /**
     * Used for channel-of-product, function and parameter catalog lookups, and for choosing the
     * value convertor.
     */
    @Reference
    private CatalogService catalogService;

    /**
     * User-function values win: function defaults are used only when the user function is null or
     * lists no parameters. The result holds every matched parameter, including one whose
     * conversion failed, which keeps its old value.
     */
    @Override
    public List<Parameter> updateParamsOfFunctionalBlocks(Channel channel,
                                            ParametersOfUserFunction parametersOfUserFunction,
                                            FunctionOfChannel.Parameters functionParameters) {
        final List<Parameter> updatedParameters = new ArrayList<>();
        if (parametersOfUserFunction != null && !CollectionUtils.isNullOrEmpty(parametersOfUserFunction.getParameter())) {
            for (ParametersOfUserFunction.Parameter parameterUserFunction : parametersOfUserFunction.getParameter()) {
                // Entries with a null name or value are skipped inside updateParam.
                updateParam(channel, updatedParameters, parameterUserFunction.getName(), parameterUserFunction.getValue());
            }
        } else if (functionParameters != null && !CollectionUtils.isNullOrEmpty(functionParameters.getParameter())) {
            for (ParameterOfChannel functionParameter : functionParameters.getParameter()) {
                updateParam(channel, updatedParameters, functionParameter.getName(), functionParameter.getDefaultValue());
            }
        }
        return updatedParameters;
    }

    @Override
    public void replaceFunctionalBlocksInChannel(
            Channel channel,
            ChannelCatalog channelCatalog,
            UserFunctionOfChannel userFunction) {

        // The first block must be captured before the clear below, because clearing removes it
        // from the channel.
        FunctionalBlock functionalBlockCopy = null;
        if (!channel.getFunctionalBlocks().isEmpty()) {
            functionalBlockCopy = channel.getFunctionalBlocks().iterator().next();// only the first functional block is kept
        }

        int propertyId = channel.getPropertyId();

        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(), channel.getIndex());

        // Without a catalog channel or a user function, the channel is left untouched.
        if (channelOfProduct == null || userFunction == null) {
            return;
        }

        FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunction.getId());
        Integer ajs = functionOfChannel.getAJS();
        // The object index is looked up from the AJS of the selected function, with the channel's
        // current object index passed to the catalog.
        int functionObjectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, ajs, channel.getObjectIndex());
        channel.setObjectIndex(functionObjectIndex);

        // replace the functionalblocks
        channel.getFunctionalBlocks().clear();
        channel.getFunctionalBlocks().addAll(channelDAO.createFunctionnalBlock(channel, channelCatalog, ajs, functionObjectIndex, propertyId, channelOfProduct));
        // Must run after addAll, since it writes into the first of the newly created blocks.
        copyPrivateParameterValues(channel, functionalBlockCopy);
    }

    /**
     * Nothing is copied when there was no previous block or the DAO produced no blocks; only the
     * first new block receives values.
     */
    private void copyPrivateParameterValues(Channel channel, FunctionalBlock functionalBlockCopy) {
        if (functionalBlockCopy == null || channel.getFunctionalBlocks().isEmpty()) {
            return;
        }
        List<Parameter> privateParameters = functionalBlockCopy.getPrivateParameters();
        for (Parameter parameterToUpdate : channel.getFunctionalBlocks().iterator().next().getPrivateParameters()) {
            updateParameter(privateParameters, parameterToUpdate);
        }
    }

    /**
     * Copies by name equality; if several old parameters share a name, the last one wins.
     * Parameters with no match keep the value the DAO gave them.
     */
    private void updateParameter(List<Parameter> privateParameters, Parameter parameterToUpdate) {
        for (Parameter parameter : privateParameters) {
            if ((parameterToUpdate.getName().equals(parameter.getName()))) {
                parameterToUpdate.setValue(parameter.getValue());
            }
        }
    }

    /**
     * Updates every channel parameter whose name matches, not just the first.
     */
    private void updateParam(Channel channel, List<Parameter> updatedParameters, String name, BigInteger value) {
        if (name == null || value == null) {
            return;
        }
        for (Parameter parameter : channel.getParameterList()) {
            if (name.equals(parameter.getName())) {
                try {
                    // Example: BigInteger 5 with no convertor becomes BigDecimal 5, stored as "5".
                    parameter.setValue(String.valueOf(convertToTxa(parameter, value)));
                } catch (ChannelException | ParameterConversionException e) {
                    logger.error("error while converting value of parameter {}", parameter.getName(), e);
                }
                // Added even when conversion threw, so callers see it as touched.
                updatedParameters.add(parameter);
            }
        }
    }

    /**
     * @param parameter
     * @param defaultValue the value to convert for txa update
     * @throws ParameterConversionException
     */
    private BigDecimal convertToTxa(Parameter parameter, BigInteger defaultValue) throws ChannelException, ParameterConversionException {
        // The catalog entry is found through the parameter's nameRef, not its name.
        ParameterCatalog catalogParameter = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(catalogParameter);
        if (parameterValuesConvertor != null) {
            // The convertor receives the big-endian two's-complement bytes, e.g. 255 becomes
            // {0x00, 0xFF}.
            return parameterValuesConvertor.convertValueForTXA(defaultValue.toByteArray());
        }
        // With no convertor, intValue keeps only the low 32 bits; e.g. 2^32 + 1 yields 1.
        return BigDecimal.valueOf(defaultValue.intValue());
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * Clears the field only if the departing instance is the bound one, so a late unbind does not
     * drop a newer binding.
     */
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }
}
