/*
 * Builds channel Parameter objects from catalog data and collects them into maps keyed by
 * parameter id. Each create path first picks a channel's parameter list: the first function of a
 * device channel, the first function of a catalog channel (optionally the first one matching ajs),
 * or a product channel's private parameters. It then runs that list through createParameters.
 * createParameters looks up each entry's catalog record through catalogService, builds the
 * addressing fields, and converts the default value with the catalog-specific convertor. It also
 * applies the container size, the size and a running display order. catalogService is set by the
 * OSGi bind/unbind methods and must be bound before any create call that reaches
 * getParameterCatalog.
 */
package com.welvera.easy.dao.factories;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.RestartType;
import com.welvera.easy.channel.impl.ParameterImpl;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.common.PID;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.PrivateParameters;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = ParameterFactory.class)
public class ParameterFactoryImpl implements ParameterFactory {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set and cleared through bindCatalogService and unbindCatalogService; every parameter built
     * by createParameters triggers one lookup here.
     */
    @Reference
    private CatalogService catalogService;

    @Override
    public Parameter createFunctionParameter(int objectIndex, int propertyId) {
        ParameterImpl functionParameter = new ParameterImpl();
        functionParameter.setBitOffset(0);
        functionParameter.setObjectIndex(objectIndex);
        functionParameter.setPropertyID(propertyId);
        functionParameter.setStartIndex(1);
        functionParameter.setNameRef("PART_Adaptive_Selection");
        return functionParameter;

    }

    @Override
    public Map<Long, Parameter> create(ChannelCatalog channelCatalog, Integer ajs, int objectIndex, int propertyId) {
        Map<Long, Parameter> parametersMap = new HashMap<Long, Parameter>();
        Collection<ParameterOfChannel> parameters = getParametersOfChannel(channelCatalog, ajs);
        int containerSize = channelCatalog.getContainerSize();
        createParameters(objectIndex, propertyId, parametersMap, parameters, containerSize, false);
        return parametersMap;
    }

    /**
     * A null list leaves the map untouched. Entries with no catalog record, or whose default fails
     * to convert, are skipped without consuming a display order. For example, with three entries
     * where the second has no catalog match, the first and third get orders 0 and 1. Entries whose
     * ids are equal overwrite earlier ones in the map.
     */
    private void createParameters(int objectIndex, int propertyId, Map<Long, Parameter> parametersMap, Collection<ParameterOfChannel> parameters,
            int containerSize, boolean isPrivate) {

        if (parameters != null) {
            int displayOrder = 0;
            for (ParameterOfChannel parameterOfChannel : parameters) {

                ParameterCatalog parameterCatalog = getParameterCatalog(parameterOfChannel);
                if (parameterCatalog != null) {
                    try {
                        // Built before conversion, so a conversion failure discards this
                        // already-built parameter rather than adding it half-filled.
                        Parameter parameter = createParameter(parameterCatalog, parameterOfChannel, objectIndex, propertyId);
                        ParameterValuesConvertor parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(parameterCatalog);
                        BigDecimal defaultValue = convertParameterDefaultValueIfNecessay(parameterValuesConvertor, parameterOfChannel.getDefaultValue());
                        parameter.setValue(defaultValue);
                        parameter.setContainerSize(containerSize);
                        parameter.setSize(parameterCatalog.getSize());
                        parameter.setPrivate(isPrivate);
                        parameter.setDisplayOrder(displayOrder++);
                        parametersMap.put(parameter.getId(), parameter);
                    } catch (ParameterConversionException e) {
                        logger.error("the conversion of the default value of the paramete failed ", e);
                    }
                }
            }
        }
    }

    /**
     * With a convertor and a non-null default, the value is passed as BigInteger.toByteArray
     * output: minimal big-endian two's complement, so 255 becomes {0x00, 0xFF}. With no convertor,
     * the integer is kept as is, e.g. 5 becomes 5. A null default yields null, which leaves the
     * parameter value null.
     */
    private BigDecimal convertParameterDefaultValueIfNecessay(ParameterValuesConvertor parameterValuesConvertor, BigInteger defaultValue)
            throws ParameterConversionException {
        if (parameterValuesConvertor != null && defaultValue != null) {
            try {
                return parameterValuesConvertor.convertValueForTXA(defaultValue.toByteArray());
            } catch (ParameterConversionException e) {
                // Wraps the convertor's exception so createParameters can catch a single type with
                // a message about the default value.
                throw new ParameterConversionException("convert the parameter default value failed", e);
            }
        } else {
            if (defaultValue != null) {
                return new BigDecimal(defaultValue);
            } else {
                return null;
            }
        }
    }

    @Override
    public Map<Long, Parameter> create(DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex, int propertyId) {
        Map<Long, Parameter> parametersMap = new HashMap<Long, Parameter>();
        Collection<ParameterOfChannel> parameters = getParametersOfChannel(deviceChannelOfProduct);
        int containerSize = deviceChannelOfProduct.getContainerSize();
        createParameters(objectIndex, propertyId, parametersMap, parameters, containerSize, false);
        return parametersMap;
    }

    /**
     * Returns null when the channel has no functions or the first function carries no parameter
     * list; createParameters treats null as nothing to build.
     */
    private Collection<ParameterOfChannel> getParametersOfChannel(DeviceChannelOfProduct deviceChannelOfProduct) {
        Collection<FunctionOfChannel> functionParametersOfChannel = deviceChannelOfProduct.getFunctions().getFunction();
        Collection<ParameterOfChannel> parameters = null;

        if (!functionParametersOfChannel.isEmpty()) {
            FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel.iterator().next();
            if (functionParameterOfChannel.getParameters() != null) {
                parameters = functionParameterOfChannel.getParameters().getParameter();
            }
        }
        return parameters;
    }

    private Collection<ParameterOfChannel> getParametersOfChannel(ChannelCatalog channelCatalog, Integer ajs) {
        Collection<ParameterOfChannel> parameters = null;
        Collection<FunctionOfChannel> functionParametersOfChannel;
        if (ajs != null) {
            // The raw cast adapts the predicate to FunctionOfChannel. Collections2.filter returns
            // a view, so the isEmpty and iterator calls below re-run the filter over the function
            // list.
            Predicate<FunctionOfChannel> functionParameterPredicate = (Predicate) new FunctionOfChannelByAJSPredicate(Arrays.asList(ajs));
            functionParametersOfChannel = Collections2.filter(channelCatalog.getFunctions().getFunction(), functionParameterPredicate);
        } else {
            functionParametersOfChannel = channelCatalog.getFunctions().getFunction();
        }

        if (!functionParametersOfChannel.isEmpty()) {
            FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel.iterator().next();
            if (functionParameterOfChannel.getParameters() != null) {
                parameters = functionParameterOfChannel.getParameters().getParameter();
            }
        }
        return parameters;
    }

    /**
     * Wraps parameterRef in a one-element list for the catalog query and keeps only the first
     * result. A null return makes createParameters skip the entry.
     */
    private ParameterCatalog getParameterCatalog(ParameterOfChannel parameterFunctionalBlock) {
        ParameterCatalog parameterCatalog = null;
        Collection<ParameterCatalog> parametersCatalog = catalogService.getParameters(Arrays.asList(parameterFunctionalBlock.getParameterRef()));
        if (!parametersCatalog.isEmpty()) {
            parameterCatalog = parametersCatalog.iterator().next();
        }
        return parameterCatalog;
    }

    /**
     * The property id comes from the first element of the entry's own property id array when
     * present; otherwise propertyId is the fallback. A missing bit offset becomes 0. A restart
     * type string is mapped through EnumUtils, and a missing one becomes NONE. MAMC is true only
     * when the catalog flag is present and true.
     */
    private Parameter createParameter(ParameterCatalog parameterCatalog, ParameterOfChannel parameterOfChannel, int objectIndex, int propertyId) {
        Parameter parameter = new ParameterImpl();
        parameter.setObjectIndex(objectIndex);
        if (parameterOfChannel != null) {
            if (parameterOfChannel.getPropertyId() != null) {
                parameter.setPropertyID((int) parameterOfChannel.getPropertyId()[0]);
            } else {
                parameter.setPropertyID(propertyId);
            }
            int bitOffset = 0;
            if (parameterOfChannel.getBitOffset() != null) {
                bitOffset = parameterOfChannel.getBitOffset();
            }
            parameter.setBitOffset(bitOffset);
            parameter.setStartIndex(parameterOfChannel.getStartIndex());
            parameter.setName(parameterOfChannel.getName());
            parameter.setVisibile(parameterOfChannel.isIsVisible());

        }
        if (parameterCatalog != null) {
            parameter.setNameRef(parameterCatalog.getName());
        }
        if (parameterOfChannel.getRestartType() != null) {
            parameter.setRestartType(EnumUtils.getEnum(RestartType.class, parameterOfChannel.getRestartType()));
        } else {
            parameter.setRestartType(RestartType.NONE);
        }

        // Check if the parameter is MAMC
        if ((parameterCatalog.isIsMAMC() != null) && (parameterCatalog.isIsMAMC())) {
            parameter.setMamc(true);
        } else {
            parameter.setMamc(false);
        }
        return parameter;
    }

    /**
     * The name is copied, and the value is truncated toward zero by toBigInteger, so 2.7 becomes
     * 2.
     */
    private ParametersOfUserFunction.Parameter fromParameter(Parameter parameter) {
        ParametersOfUserFunction.Parameter newParameter = new ParametersOfUserFunction.Parameter();
        newParameter.setName(parameter.getName());
        newParameter.setValue(parameter.getValue().toBigInteger());
        return newParameter;
    }

    /**
     * Keeps the same keys. A null or empty input yields a new empty map.
     */
    public Map<Long, ParametersOfUserFunction.Parameter> fromMapOfParameter(final Map<Long, Parameter> inputMap) {
        Map<Long, ParametersOfUserFunction.Parameter> outputMap = new HashMap<Long, ParametersOfUserFunction.Parameter>();
        if (!CollectionUtils.isMapNullOrEmpty(inputMap)) {
            for (Map.Entry<Long, Parameter> entry : inputMap.entrySet()) {
                outputMap.put(entry.getKey(), fromParameter(entry.getValue()));
            }
        }
        return outputMap;
    }

    /**
     * A fixed addressing record: run-state-control property, object index 3, start index 1, size
     * 1. No value or name is set.
     */
    public Parameter createParameterForProductAMSync() {

        Integer objectIndex = 3;
        Integer startIndex = 1;
        Integer size = 1;

        Parameter parameter = new ParameterImpl();
        parameter.setPropertyID(PID.PID_RUN_STATE_CONTROL);
        parameter.setObjectIndex(objectIndex);
        parameter.setStartIndex(startIndex);
        parameter.setSize(size);

        return parameter;
    }

    @Override
    public Map<Long, Parameter> createPrivateParameters(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Integer ajs, int objectIndex,
            int propertyId) {
        Map<Long, Parameter> privateParametersMap = new HashMap<Long, Parameter>();
        PrivateParameters privateParameters = channelOfProduct.getPrivateParameters();
        if ((privateParameters != null) && (privateParameters.getParameter() != null)) {
            createParameters(objectIndex, 253, privateParametersMap, privateParameters.getParameter(), channelCatalog.getContainerSize(),
                    true);
        }

        return privateParametersMap;
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * Clears the field only when the departing service is the one held, so unbinding a replaced
     * instance after a new bind keeps the newer one.
     */
    protected void unbindCatalogService(CatalogService service) {
        if (this.catalogService == service) {
            this.catalogService = null;
        }
    }

}
