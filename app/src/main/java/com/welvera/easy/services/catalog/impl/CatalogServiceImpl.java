/*
 * Serves a device catalog as an OSGi component: on activation it builds a CatalogConfiguration,
 * runs it, and copies its channel, product, parameter and user-function catalogs into four
 * in-memory lists. The lookup methods filter these lists with Guava predicates, then walk the
 * nested catalog objects to reach functions, user functions, datapoints, object indexes and
 * default links. Products are keyed by a catalog reference plus raw channel info, and channels by
 * a byte-array reference. Lookups only see data once activate has filled the lists, and deactivate
 * empties them again.
 */
package com.welvera.easy.services.catalog.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.catalog.DefaultLinks.Link;
import com.welvera.easy.services.catalog.FunctionObjectIndex.ObjectIndex;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.ParametersOfUserFunction.Parameter;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.catalog.filtering.ChannelCatalogByIdPredicate;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByUserFunctionIdPredicate;
import com.welvera.easy.services.catalog.filtering.ParameterCatalogByNamePredicate;
import com.welvera.easy.services.catalog.filtering.ProductCatalogByIdPredicate;
import com.welvera.easy.services.catalog.filtering.UserFunctionByIdPredicate;
import com.welvera.easy.services.localization.LocalizationChannelType;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.io.IOException;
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
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class of catalog service
 *
 */
@Component
@Service(CatalogService.class)
public class CatalogServiceImpl implements CatalogService {

    /**
     * Injected by the component runtime through bindEventAdmin and unbindEventAdmin. It is handed
     * to CatalogConfiguration only when activate builds it.
     */
    @Reference
    EventAdmin eventAdmin;

    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Filled in activate and emptied in deactivate. getProducts hands out this same list, and
     * getProduct filters it.
     */
    private final List<ProductCatalog> products = new ArrayList<ProductCatalog>();

    private final Collection<ChannelCatalog> channels = new ArrayList<ChannelCatalog>();

    private final Collection<ParameterCatalog> parameters = new ArrayList<ParameterCatalog>();

    private final Collection<UserFunction> userFunctions = new ArrayList<UserFunction>();

    /**
     * Null before activation and after deactivation. activate uses it as a guard against loading
     * twice, and importCatalog dereferences it.
     */
    private CatalogConfiguration catalogConfiguration;

    /** {@inheritDoc} */
    public Collection<ProductCatalog> getProducts() {
        // Returns the backing list itself, so callers see later reloads and clears.
        return products;
    }

    /** {@inheritDoc} */
    public Collection<ChannelCatalog> getChannels() {
        return channels;
    }

    /** {@inheritDoc} */
    public Collection<ParameterCatalog> getParameters() {
        return parameters;
    }

    /**
     * Builds and runs the configuration first, then replaces each list's contents from it. The
     * lists are cleared and refilled rather than reassigned, so views handed out earlier by
     * Collections2.filter stay bound to them.
     */
    @Activate
    protected void activate(ComponentContext ctxt) {
        BundleContext bc = ctxt.getBundleContext();

        // If a configuration already exists, activation changes nothing and the loaded catalogs
        // are kept.
        if (catalogConfiguration == null) {

            catalogConfiguration = new CatalogConfiguration(bc, eventAdmin);
            // The configuration is run before the four load calls read from it.
            catalogConfiguration.run();

            // Clearing first keeps a repeated load from duplicating entries.
            channels.clear();
            channels.addAll(catalogConfiguration.loadChannelCatalog());

            products.clear();
            products.addAll(catalogConfiguration.loadProductCatalog());

            parameters.clear();
            parameters.addAll(catalogConfiguration.loadParameters());

            userFunctions.clear();
            userFunctions.addAll(catalogConfiguration.loadUserFunctions());

        }

    }

    /**
     * Drops the configuration so the next activate rebuilds it. Clearing the lists also empties
     * every filtered view returned earlier.
     */
    @Deactivate
    protected void deactivate() {
        catalogConfiguration = null;

        channels.clear();
        products.clear();
        parameters.clear();
        userFunctions.clear();
    }

    /**
     * Requires an active component, because catalogConfiguration is null before activate and after
     * deactivate.
     */
    public void importCatalog() throws IOException {
        catalogConfiguration.importConfiguration();
    }

    /** {@inheritDoc} */
    public Collection<ChannelCatalog> getChannels(Collection<byte[]> channelTypes) {

        // A null argument yields a fresh empty list rather than a view.
        if (channelTypes == null) {
            this.logger.debug("channelTypes are null can't be found in catalog");
            return new ArrayList<ChannelCatalog>();

        }

        Predicate<ChannelCatalog> predicate = new ChannelCatalogByIdPredicate(channelTypes);
        // Collections2.filter returns a live view over channels, so the predicate runs again on
        // every iteration and the result follows later changes to the list.
        return Collections2.filter(this.channels, predicate);

    }

    /** {@inheritDoc} */
    public ChannelCatalog getChannelCatalog(byte[] channelType) {

        // A single byte[] passed to Arrays.asList becomes a one-element List<byte[]>. If several
        // catalogs match, the first in list order is returned.
        Collection<ChannelCatalog> channelsCatalog = getChannels(Arrays.asList(channelType));
        if (!CollectionUtils.isNullOrEmpty(channelsCatalog)) {
            // unique result
            return channelsCatalog.iterator().next();
        }
        return null;
    }

    /** {@inheritDoc} */
    public FunctionOfChannel getFunctionOfChannelByAjs(ChannelCatalog channelCatalog, Integer ajs) {
        // The ajs is wrapped in a one-element list for the predicate. channelCatalog and its
        // function block are dereferenced without null checks.
        Predicate<FunctionOfChannel> functionParameterPredicate = new FunctionOfChannelByAJSPredicate(
                Arrays.asList(ajs));

        Collection<FunctionOfChannel> functionParametersOfChannel = Collections2.filter(channelCatalog.getFunctions()
                .getFunction(), functionParameterPredicate);
        if (!CollectionUtils.isNullOrEmpty(functionParametersOfChannel)) {
            return functionParametersOfChannel.iterator().next();
        }

        return null;
    }

    /** {@inheritDoc} */
    public FunctionOfChannel getFunctionOfChannelWithUserFunctionId(ChannelCatalog channelCatalog,
            Integer userFunctionId) {
        // A null catalog or a null id gives null. Otherwise the first function, in catalog order,
        // whose user functions pass the id predicate is returned.
        if (channelCatalog != null && userFunctionId != null) {

            List<FunctionOfChannel> functionParametersOfChannel = channelCatalog.getFunctions().getFunction();
            Predicate<FunctionOfChannel> predicate = new FunctionOfChannelByUserFunctionIdPredicate(
                    Arrays.asList(userFunctionId));
            Collection<FunctionOfChannel> filteredFunctionParametersOfChannel = Collections2.filter(
                    functionParametersOfChannel, predicate);
            if (!CollectionUtils.isNullOrEmpty(filteredFunctionParametersOfChannel)) {
                return filteredFunctionParametersOfChannel.iterator().next();
            }
        }
        return null;

    }

    /** {@inheritDoc} */
    public UserFunctionOfChannel getUserFunction(Integer newFunctionId, ChannelCatalog channelCatalog) {
        // Searches the user functions of every function of the channel and returns the first whose
        // id equals newFunctionId. Calling equals on the argument means a null id in the catalog
        // does not throw.
        if (newFunctionId == null || channelCatalog == null || channelCatalog.getFunctions() == null) {
            return null;
        }
        List<FunctionOfChannel> function = channelCatalog.getFunctions().getFunction();
        for (FunctionOfChannel functionOfChannel : function) {
            if (functionOfChannel.getUserFunctions() == null) {
                continue;
            }

            List<UserFunctionOfChannel> userFunction = functionOfChannel.getUserFunctions().getUserFunction();
            for (UserFunctionOfChannel userFunctionOfChannel : userFunction) {
                Integer functionId = userFunctionOfChannel.getId();
                if (newFunctionId.equals(functionId)) {
                    return userFunctionOfChannel;
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public ProductCatalog getProduct(String productReference, byte[] rawChannelInfo) {
        // Returns null when the reference is null or no product passes the predicate. Otherwise it
        // returns the first match in list order.
        ProductCatalog productCatalog = null;
        if (productReference == null) {
            this.logger.debug("ProductReference is null can't be found in catalog");
            return null;
        }

        // Predicate check for a map so reencode the request in a map
        Map<String, byte[]> productsWithChannelInfo = new HashMap<String, byte[]>();
        // HashMap accepts a null value, so a null rawChannelInfo is passed on to the predicate
        // unchanged.
        productsWithChannelInfo.put(productReference, rawChannelInfo);

        Predicate<ProductCatalog> predicate = new ProductCatalogByIdPredicate(productsWithChannelInfo);
        Collection<ProductCatalog> productsOfCatalog = Collections2.filter(this.products, predicate);
        if (!CollectionUtils.isNullOrEmpty(productsOfCatalog)) {
            // unique result
            productCatalog = productsOfCatalog.iterator().next();
        }

        return productCatalog;
    }

    /** {@inheritDoc} */
    public Collection<ParameterCatalog> getParameters(Collection<String> names) {

        // As with getChannels, null names give a fresh empty list, and otherwise a live filtered
        // view is returned.
        if (names == null) {
            this.logger.debug("names are null can't be found in catalog");
            return new ArrayList<ParameterCatalog>();

        }
        Predicate<ParameterCatalog> predicate = new ParameterCatalogByNamePredicate(names);
        return Collections2.filter(this.parameters, predicate);

    }

    /** {@inheritDoc} */
    public ParameterCatalog getParameter(String parameterType) {

        // Each iterator() call runs the filter over parameters again. The second call yields the
        // same first match.
        Collection<ParameterCatalog> parameterTypes = getParameters(Arrays.asList(parameterType));
        if (parameterTypes.iterator().hasNext()) {
            return parameterTypes.iterator().next();
        }

        return null;
    }

    /** {@inheritDoc} */
    public Collection<UserFunction> getUserFunctions(Collection<Integer> userFunctionIds) {

        // Unlike the channel and parameter lookups, null means no filter here: the whole backing
        // list is returned.
        if (userFunctionIds == null) {
            return this.userFunctions;
        }

        Predicate<UserFunction> predicate = new UserFunctionByIdPredicate(userFunctionIds);
        return Collections2.filter(this.userFunctions, predicate);
    }

    /** {@inheritDoc} */
    public String getParameterValue(String nameRef, String label) {
        // Maps a label to its stored value when the parameter has enum values, and passes the
        // label through unchanged when it has none. Example: with enum {label "On", value 1}, "On"
        // and "1" both give "1", and "Off" gives null.
        if (nameRef == null || label == null) {
            return null;
        }
        Collection<ParameterCatalog> parametersCatalog = getParameters(Arrays.asList(nameRef));
        if (CollectionUtils.isNullOrEmpty(parametersCatalog)) {
            return null;
        }

        ParameterCatalog paramCatalog = parametersCatalog.iterator().next();

        if (!paramCatalog.getEnumValue().isEmpty()) {
            return searchLabelInParamCatalog(label, paramCatalog);

        }
        return label;
    }

    /** {@inheritDoc} */
    public ChannelOfProduct findChannelOfProductByIndex(Map<String, Object> context, Integer index) {

        // Reads the same two context keys as getProductFromCatalog. The index is unboxed, so it
        // must not be null.
        return findChannelOfProductByIndex((String) context.get("product.catalogRef"),
                index.intValue(), (byte[]) context.get("product.channelInfo"));
    }

    /**
     * For each enum entry, it tries an exact label match first, then a numeric match of the parsed
     * label. A non-numeric label that matches nothing is parsed, and a warning logged, once for
     * each entry.
     */
    private String searchLabelInParamCatalog(String label, ParameterCatalog paramCatalog) {
        List<ParameterEnumValues> enumValues = paramCatalog.getEnumValue();
        for (ParameterEnumValues parameterEnumValue : enumValues) {
            if (parameterEnumValue.getLabel().equals(label)) {
                return String.valueOf(parameterEnumValue.getValue());
            } else {
                try {
                    Integer labelAsInt = Integer.parseInt(label);
                    if (labelAsInt.intValue() == parameterEnumValue.getValue()) {
                        return String.valueOf(parameterEnumValue.getValue());
                    }
                } catch (NumberFormatException ex) {
                    this.logger.warn("Impossible to convert the label into int: ignore this exception", ex);
                }
            }
        }

        return null;
    }

    /**
     * Takes the function for the ajs and keeps each user function that either declares no
     * parameters, which always matches, or whose declared parameters all match. No function or no
     * user functions gives an empty list.
     */
    protected Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channelCatalog, int ajs,
            Collection<Parameter> parameters, int channelSubUnit) {

        FunctionOfChannel functionOfChannel = getFunctionOfChannelByAjs(channelCatalog, ajs);
        Collection<UserFunctionOfChannel> userFunctionOfChannelFound = new ArrayList<UserFunctionOfChannel>();

        if (functionOfChannel == null || functionOfChannel.getUserFunctions() == null
                || functionOfChannel.getUserFunctions().getUserFunction() == null) {
            this.logger.debug("no user function for channel of name  " + channelCatalog.getName() + " and ajs " + ajs);
            return userFunctionOfChannelFound;
        }

        for (UserFunctionOfChannel userFunctionOfChannel : functionOfChannel.getUserFunctions().getUserFunction()) {
            if (userFunctionOfChannel.getParameters() == null
                    || userFunctionOfChannel.getParameters().getParameter().isEmpty()) {
                // no parameter to match for this user function
                userFunctionOfChannelFound.add(userFunctionOfChannel);
            } else {
                // several parameter for a user function defined

                if (isSameParametersValues(userFunctionOfChannel, parameters, channelSubUnit)) {
                    userFunctionOfChannelFound.add(userFunctionOfChannel);
                }
            }
        }

        return userFunctionOfChannelFound;
    }

    /** {@inheritDoc} */
    public Collection<UserFunctionOfChannel> findUserFunctionOfChannel(ChannelCatalog channelCatalog, int ajs,
            Collection<Parameter> parameters, int channelSubUnit, ChannelOfProduct channelOfProduct) {

        // Narrows the parameter matches to the product's available function ids. An absent or
        // empty id list means no restriction. Example: matches {10, 11, 12} with available {11}
        // give {11}. channelOfProduct is only dereferenced once there is at least one match.
        Collection<UserFunctionOfChannel> userFunctionsFound = findUserFunctionsOfChannel(channelCatalog, ajs,
                parameters, channelSubUnit);

        Collection<UserFunctionOfChannel> userFunctionsToReturn = new ArrayList<UserFunctionOfChannel>();

        if (CollectionUtils.isNullOrEmpty(userFunctionsFound)) {
            return userFunctionsToReturn;
        }

        if (channelOfProduct.getAvailableFunctionsIds() == null
                || CollectionUtils.isNullOrEmpty(channelOfProduct.getAvailableFunctionsIds().getFunctionId())) {
            userFunctionsToReturn.addAll(userFunctionsFound);
        } else {
            List<Integer> availableFunctionIds = channelOfProduct.getAvailableFunctionsIds().getFunctionId();
            for (UserFunctionOfChannel userFunctionOfChannel : userFunctionsFound) {
                if (availableFunctionIds.contains(userFunctionOfChannel.getId())) {
                    userFunctionsToReturn.add(userFunctionOfChannel);
                }
            }
        }

        return userFunctionsToReturn;
    }

    /** {@inheritDoc} */
    public Collection<UserFunctionOfChannel> findUserFunctionsOfChannel(ChannelCatalog channelCatalog, int ajs,
            Collection<Parameter> parameters) {
        // Uses sub-unit 1 for the catalog.parameter.SubUnit check.
        return findUserFunctionsOfChannel(channelCatalog, ajs, parameters, 1);
    }

    /**
     * ANDs the check over the candidate's declared parameters and stops at the first miss. An
     * empty declaration list would give true, but the only caller passes candidates with at least
     * one parameter.
     */
    private boolean isSameParametersValues(UserFunctionOfChannel candidate, Collection<Parameter> parameters,
            int channelSubUnit) {
        boolean candidateIsTheGoodOne = true;
        List<Parameter> userFunctionCandidateParameters = candidate.getParameters().getParameter();
        for (Parameter userFunctionCandidateParameter : userFunctionCandidateParameters) {
            candidateIsTheGoodOne &= isSameParameterValue(parameters, userFunctionCandidateParameter, channelSubUnit);
            if (!candidateIsTheGoodOne) {
                break;
            }
        }
        return candidateIsTheGoodOne;
    }

    /**
     * A SubUnit expectation is compared with channelSubUnit and never with the supplied
     * parameters. Any other expectation needs a supplied parameter with equal name and equal
     * value. Example: expectations {SubUnit=2, Mode=3} with supplied {Mode=3} pass for sub-unit 2
     * and fail for sub-unit 1.
     */
    private boolean isSameParameterValue(Collection<Parameter> parameters, Parameter expectedParameter,
            int channelSubUnit) {
        boolean isSameParameterValue = false;
        if (expectedParameter.getName().equals("catalog.parameter.SubUnit")) {
            return expectedParameter.getValue().intValue() == channelSubUnit;
        }
        for (Parameter parameter : parameters) {
            if (parameter.getName().equals(expectedParameter.getName())
                    && parameter.getValue().equals(expectedParameter.getValue())) {
                isSameParameterValue = true;
                break;
            }
        }

        return isSameParameterValue;
    }

    /** {@inheritDoc} */
    public int findFunctionObjectIndex(int ajs, List<ObjectIndex> objectIndexes) {
        // Returns element 0 of the value array of the first entry whose ajs matches, or 0 when
        // none matches or the list is empty.
        int functionObjectIndex = 0;
        for (ObjectIndex objectIndex : objectIndexes) {
            if (objectIndex.getAjs().intValue() == ajs) {
                functionObjectIndex = objectIndex.getValue()[0];
                break;
            }
        }
        return functionObjectIndex;

    }

    /** {@inheritDoc} */
    public int findFunctionObjectIndexByAjs(ChannelOfProduct channelOfProduct, int ajs, int currentObjectIndex) {
        // currentObjectIndex is kept only when the product has no index table. If a table exists
        // but lacks the ajs, the result is 0. Example: table without ajs 5 and current 3 gives 0.
        int channelObjectIndex = currentObjectIndex;
        if (channelOfProduct.getFunctionObjectIndexes() != null) {
            channelObjectIndex = findFunctionObjectIndex(ajs, channelOfProduct.getFunctionObjectIndexes()
                    .getObjectIndex());
        }
        return channelObjectIndex;
    }

    /** {@inheritDoc} */
    public ChannelCatalog getLocalizationChannelOfSecProduct(String productReference, byte[] channelInfo) {
        // Scans the product's channels in order, skipping null entries. The first channel whose
        // reference string LocalizationChannelType recognises has its catalog returned, which may
        // itself be null.
        ProductCatalog productCatalog = getProduct(productReference, channelInfo);
        if (productCatalog == null || productCatalog.getChannels() == null) {
            return null;
        }
        List<ChannelOfProduct> channels = productCatalog.getChannels().getChannel();
        for (ChannelOfProduct channelOfProduct : channels) {
            if (channelOfProduct != null) {
                byte[] channelRefBytes = channelOfProduct.getChannelref();
                String channelRefString = new ChannelCatalogReference(channelRefBytes).toString();
                LocalizationChannelType locChannelType = LocalizationChannelType.getEnum(channelRefString);
                if (locChannelType != null) {
                    return getChannelCatalog(channelRefBytes);
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public ChannelOfProduct findChannelOfProductByIndex(String productCatalogReference, int indexOfChannel,
            byte[] channelInfo) {

        // Matches on each channel's own index field, not on its list position. getDefaultLink, by
        // contrast, uses list position.
        ProductCatalog productCatalog = getProduct(productCatalogReference, channelInfo);
        if (productCatalog == null) {
            this.logger.error("No products in the catalog.");
            return null;
        }
        if (productCatalog.getChannels() == null) {
            return null;
        }
        for (ChannelOfProduct channelOfProduct : productCatalog.getChannels().getChannel()) {
            if (channelOfProduct.getIndex() == indexOfChannel) {
                return channelOfProduct;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public List<FunctionOfChannel> getFunctionsOfChannel(byte[] channelCatalogReferenceAsByte) {
        // Failure cases give a fresh empty list. On success the catalog's own function list is
        // returned, not a copy.
        List<FunctionOfChannel> functionsOfChannel = new ArrayList<FunctionOfChannel>();
        if (channelCatalogReferenceAsByte == null) {
            return functionsOfChannel;
        }

        ChannelCatalog channelCatalog = getChannelCatalog(channelCatalogReferenceAsByte);
        if (channelCatalog == null || channelCatalog.getFunctions() == null
                || channelCatalog.getFunctions().getFunction() == null) {
            return functionsOfChannel;
        }

        return channelCatalog.getFunctions().getFunction();
    }

    /** {@inheritDoc} */
    public List<Link> getDefaultLinks(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex) {
        // Returns null, not an empty list, when there is no default-links entry or it has no
        // links. The Integer index is unboxed for getDefaultLink, so it must not be null.
        List<Link> defaultLinks = null;

        DefaultLinks defaultLink = getDefaultLink(productCatalogReference, rawChannelInfo, channelIndex);
        if (defaultLink != null && !CollectionUtils.isNullOrEmpty(defaultLink.getLink())) {
            defaultLinks = defaultLink.getLink();
        }
        return defaultLinks;
    }

    /**
     * channelIndex is a 1-based position in the product's channel list, and only the upper end is
     * checked. Example: with 3 channels, index 3 reads get(2), and index 4 fails the size check (3
     * <= 3) and gives null.
     */
    private DefaultLinks getDefaultLink(String productCatalogReference, byte[] rawChannelInfo, int channelIndex) {
        ProductCatalog catalogProduct = getProduct(productCatalogReference, rawChannelInfo);
        if (catalogProduct == null || catalogProduct.getChannels() == null
                || catalogProduct.getChannels().getChannel() == null
                || catalogProduct.getChannels().getChannel().size() <= channelIndex - 1) {

            return null;
        }

        ChannelOfProduct channelOfProduct = catalogProduct.getChannels().getChannel().get(channelIndex - 1);

        return channelOfProduct.getDefaultLinks();
    }

    /** {@inheritDoc} */
    public Integer getDefaultLinkFunction(String productCatalogReference, byte[] rawChannelInfo, Integer channelIndex) {
        // Null when getDefaultLink finds no product, channel or default-links entry.
        Integer function = null;
        DefaultLinks defaultLink = getDefaultLink(productCatalogReference, rawChannelInfo, channelIndex);
        if (defaultLink != null) {
            function = defaultLink.getFunction();
        }
        return function;
    }

    /** {@inheritDoc} */
    public ProductCatalog getProductFromCatalog(Map<String, Object> context) {
        // Expects the catalog reference and the raw channel info under these two context keys,
        // cast to String and byte[].
        return getProduct((String) context.get("product.catalogRef"),
                (byte[]) context.get("product.channelInfo"));
    }

    /** {@inheritDoc} */
    public Integer getDatapointNumber(byte[] channelReference, Integer functionId, int dptCatalogId) {
        // An input channel with a function id uses the function tied to that user function.
        // Otherwise an output channel falls back to its first function. The first datapoint whose
        // id equals dptCatalogId supplies the DPT number. Anything not found gives null.
        ChannelCatalog channelCatalog = getChannelCatalog(channelReference);
        if (channelCatalog == null) {
            return null;
        }
        FunctionOfChannel function = null;
        if (channelCatalog.isIsInput() && functionId != null) {
            function = getFunctionOfChannelWithUserFunctionId(channelCatalog, functionId);
        }
        else if (channelCatalog.isIsOutput()) {
            // Default function
            function = channelCatalog.getFunctions().getFunction().get(0);
        }
        if (function != null) {
            for (DatapointOfChannel datapointOfChannel : function.getDatapoints().getDatapoint()) {
                if (datapointOfChannel.getId().intValue() == dptCatalogId) {
                    return datapointOfChannel.getDPTNumber();
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public Integer getSubUnit(Integer functionId, FunctionOfChannel functionOfChannel) {
        // Starts from the default sub-unit. The loop does not break, so if several user functions
        // carry the id, the last one's SubUnit wins. functionId must not be null.
        Integer newSubunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
        if (functionOfChannel.getUserFunctions() != null) {
            for (UserFunctionOfChannel userFunction : functionOfChannel.getUserFunctions().getUserFunction()) {
                if (functionId.equals(userFunction.getId())) {
                    newSubunit = getSubunit(userFunction.getParameters());
                }
            }
        }
        return newSubunit;
    }

    /**
     * The first SubUnit parameter found wins. Null parameters, or no SubUnit entry, keep the
     * default.
     */
    private Integer getSubunit(ParametersOfUserFunction parametersOfUserFunction) {
        Integer subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
        if (parametersOfUserFunction != null) {
            for (Parameter parameter : parametersOfUserFunction.getParameter()) {
                if ("catalog.parameter.SubUnit".equals(parameter.getName())) {
                    subunit = parameter.getValue().intValue();
                    break;
                }
            }
        }
        return subunit;
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Only clears the field when the departing service is the one held, so unbinding an old
     * instance after a new one is bound leaves the new one in place.
     */
    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
