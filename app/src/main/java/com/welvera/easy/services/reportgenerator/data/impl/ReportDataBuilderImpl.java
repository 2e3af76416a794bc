/*
 * Assembles the data for the "TXA100" installation report as an OSGi component. getData clears two
 * per-run caches and records the report language. It then fills a TXA100ReportDataImpl with
 * product entries, linkable input and output channel entries, group links, layout-strategy output
 * and installation details, in that order. Products come first because each channel entry is
 * attached to the product entry with the same id, and is dropped when there is none. Locations,
 * categories, user functions and parameter names and values are translated with the stored
 * language, and enum labels and function entries are cached for the length of one run.
 */
package com.welvera.easy.services.reportgenerator.data.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.Category;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.FunctionReportDO;
import com.welvera.easy.services.reportgenerator.data.InstallationReportDO;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.data.UseReportDO;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.reportgenerator.LayoutStrategyService;
import com.welvera.osgi.fw.services.reportgenerator.ReportData;
import com.welvera.osgi.fw.services.reportgenerator.ReportDataBuilder;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a ReportDataBuilder and started immediately. Most collaborators are mandatory
 * static references, while layout strategies arrive dynamically through bind and unbind.
 */
@Component(immediate = true)
@Service(ReportDataBuilder.class)
public class ReportDataBuilderImpl implements ReportDataBuilder<TXA100ReportData> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Reference
    private ProductManagerExposed productManager;
    @Reference
    private ChannelDAO channelDao;
    @Reference
    private GroupLinkDAO linkDao;
    @Reference
    private CatalogService catalogService;
    @Reference
    private TranslationManager translationServiceManager;
    @Reference
    private LocationsService locationService;
    @Reference
    private InstallerManager installerManager;
    /**
     * Optional, multiple and dynamic. Services can be bound or unbound while a report is being
     * built, and a CopyOnWriteArrayList lets getLayoutStrategyService iterate over a snapshot
     * without a ConcurrentModificationException.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind",
            unbind = "unbind", referenceInterface = LayoutStrategyService.class, policy =
            ReferencePolicy.DYNAMIC)
    private List<LayoutStrategyService<ReportData>> layoutStrategyServices = new CopyOnWriteArrayList<LayoutStrategyService<ReportData>>();
    @Reference
    private InstallationManagerAdmin installationManager;
    @Reference
    private KnxCouplerService couplerService;
    @Reference
    private PlatformManager platformManager;
    /**
     * Cache keyed by parameter catalog name. It maps each integer enum value to its translated
     * label, and is filled lazily by addReversedMapIfUnknown and emptied at the start of every
     * getData.
     */
    private Map<String, Map<Integer, String>> reversedEnumValues =
            new HashMap<String, Map<Integer, String>>();
    /**
     * Cache keyed by user function name, so every channel with the same user function in one run
     * shares a single FunctionReportDO instance.
     */
    private Map<String, FunctionReportDO> functionReportDOs = new HashMap<String,
            FunctionReportDO>();
    /**
     * Report language used by every translate call. It is set by getData before any translation
     * happens, so the helpers depend on getData having run first.
     */
    private String language;

    /**
     * Drops the cached enum labels and function entries so that no translated text outlives the
     * component.
     */
    @Deactivate
    protected void deactivate() {
        clearCaches();
    }

    /**
     * Used both as this builder's report type and as the report type passed to each layout
     * strategy's doMatch.
     */
    public String getType() {
        return "TXA100";
    }

    @Override
    public TXA100ReportData getData(Map<String, String> reportDescription) {
        // The caches hold text translated in the previous run's language, so they are emptied
        // before the new language is read.
        clearCaches();
        TXA100ReportData txa100ReportData = new TXA100ReportDataImpl(reportDescription);
        language = txa100ReportData.getLanguage();
        // Products must be loaded before channels: buildChannelReportDO looks up each channel's
        // product entry by id and skips the channel when the lookup finds nothing.
        txa100ReportData.setTranslations(couplerService.getTranslations());
        List<Product> products = productManager.getProductsFromPersistence(null);
        addProductReportDOs(txa100ReportData, products);

        // Only channels flagged as linkable are requested. addChannelReportDOs then filters these
        // further to input or output channels.
        ChannelFilterBuilder keepOnlyLinkableChannels = new ChannelFilterBuilder();
        keepOnlyLinkableChannels.withLinkableChannel(Boolean.TRUE);
        List<Channel> channels = channelDao.getChannels(keepOnlyLinkableChannels.build());
        addChannelReportDOs(txa100ReportData, channels);
        List<GroupLink> groupLinks = linkDao.findAll();
        for (GroupLink groupLink : groupLinks) {
            // only the first input channel of a link is used
            txa100ReportData.addLink(groupLink.getInputChannelIds().iterator().next(), groupLink
                    .getOutputChannelIds());
        }
        // Layout strategies run after products, channels and links are present, but before the
        // installation, installer, software version and coupler configuration are set, so a
        // strategy does not see those values.
        applyLayoutStrategies(txa100ReportData);
        InstallationReportDO installationReportDO =
                new InstallationReportDO(installationManager.getCurrentInstallation());
        txa100ReportData.setInstallationReportDO(installationReportDO);
        txa100ReportData.setInstaller(installerManager.getDefaultInstaller());
        txa100ReportData.setSoftwareVersion(platformManager.getSoftwareVersion());
        txa100ReportData.setCouplerConfiguration(couplerService.getConfiguration());
        return txa100ReportData;
    }

    /**
     * Called at the start of each report and on deactivation. Both caches are per-run only.
     */
    private void clearCaches() {
        reversedEnumValues.clear();
        functionReportDOs.clear();
    }

    private void addChannelReportDOs(TXA100ReportData txa100ReportData, List<Channel> channels) {
        ChannelReportDO channelReportDO;
        for (Channel channel : channels) {
            // Keeps a channel only if it is an input or an output and its class is not
            // LocalizationChannel or a subclass of it.
            if ((channel.isInput() || channel.isOutput()) && !LocalizationChannel.class
                    .isAssignableFrom(channel.getClass())) {
                channelReportDO = buildChannelReportDO(txa100ReportData, channel);
                // null when the channel's product is missing from the configuration
                if (channelReportDO != null) {
                    // The product lookup cannot return null here, because buildChannelReportDO has
                    // already returned null for channels whose product is unknown.
                    txa100ReportData.getProductReportDOById(channel.getProductId())
                            .addTranslatedUse(channelReportDO.getTranslatedUse());
                    // A channel that is both input and output falls into the else branch, so it is
                    // reported as an input.
                    if (channel.isOutput() && !channel.isInput()) {
                        txa100ReportData.addOutputChannelReportDO(channelReportDO);
                    } else {
                        txa100ReportData.addInputChannelReportDO(channelReportDO);
                    }
                }
            }
        }
    }

    /**
     * The hex string computed below is used only in the debug log line. The icon itself comes from
     * getUseIcon.
     */
    private UseReportDO getUseReportDO(Channel channel) {
        // Returns 0 when no single user function or channel catalog entry is found. That id then
        // goes through getCategoryById's fallback.
        int channelCategory = getCategory(channel);

        String s = toStringValue(channel.getAsciiCode());
        logger.debug("Icon - " + channel.getName() + " - Category: " + channelCategory + " - " + s);
        return new UseReportDO(getUseIcon(channel), translate(getUse(channelCategory)),
                isDisplayableUsage(channelCategory));
    }

    private int getCategory(Channel channel) {
        int categoryId = 0;
        UserFunction userFunction;
        // Generic channels take their category from their user function. Other channels take it
        // from their channel catalog entry.
        if (channel.isGenericChannel()) {
            userFunction = getUserFunction(channel);
            if (userFunction != null) {
                categoryId = userFunction.getCategoryid();
            }
        } else {
            ChannelCatalog channelCatalog = getChannelCatalog(channel);
            if (channelCatalog != null) {
                categoryId = channelCatalog.getCategoryid();
            }
        }
        return categoryId;
    }

    private ChannelCatalog getChannelCatalog(Channel channel) {
        // String.getBytes() with no argument encodes the reference in the platform default charset
        // before the catalog lookup.
        return catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
    }

    /**
     * Fills one channel entry: translated parameters, product names, location and location path,
     * use, the function for generic channels, and the product's commercial reference. It returns
     * null, and logs the ids, when the channel's product entry is missing.
     */
    private ChannelReportDO buildChannelReportDO(TXA100ReportData txa100ReportData,
                                                 Channel channel) {
        ProductReportDO product = txa100ReportData.getProductReportDOById(channel.getProductId());
        if (product == null) {
            logger.error("product of id {} does not exist in configuration, channel of id {} is "
                            + "not exported",
                    channel.getProductId(), channel.getId());
            return null;
        }
        ChannelReportDO channelReportDO = new ChannelReportDO(channel);
        addTranslatedParameters(channelReportDO);
        channelReportDO.setProductDefaultName(product.getShortReadOnlyName());
        channelReportDO.setProductName(product.getName());
        channelReportDO.setTranslatedLocation(getTranslatedLocation(channel.getLocation()));
        channelReportDO.setCompleteTranslatedLocationsPath(
                Joiner.on(" > ").join(getTranslatedLocationPath(channel.getLocation())));
        channelReportDO.setTranslatedUse(getUseReportDO(channel));
        if (channel.isGenericChannel()) {
            channelReportDO.setTranslatedFunction(getTranslatedFunctionDO(channel));
        }
        channelReportDO.setProductCommercialReference(product.getCommercialReference());
        return channelReportDO;
    }

    /**
     * Returns null when the channel does not resolve to exactly one user function. Otherwise it
     * returns the cached entry for that function's name, or builds and caches one that holds the
     * icon and the translated name.
     */
    private FunctionReportDO getTranslatedFunctionDO(Channel channel) {
        FunctionReportDO functionDO = null;
        UserFunction userFunction = getUserFunction(channel);
        if (userFunction != null) {
            String s = toStringValue(userFunction.getAsciiCode());
            logger.debug(
                    "Icon - " + channel.getName() + " - userFunction :" + userFunction.getName() +
                            " - " + s);
            // The cache makes the icon decoding and translation happen once per function name per
            // run, and makes channels with the same function share the same object.
            functionDO = functionReportDOs.get(userFunction.getName());
            if (functionDO == null) {
                functionDO = new FunctionReportDO(getUserFunctionIcon(userFunction), translate(
                        userFunction.getName()));
                functionReportDOs.put(userFunction.getName(), functionDO);
            }
        }
        return functionDO;
    }

    /**
     * Resolves the channel's user function ids through the catalog. Only a result of exactly one
     * function is accepted; no ids, an empty result or several matches all give null.
     */
    private UserFunction getUserFunction(Channel channel) {
        List<Integer> userFunctionIds = channel.getUserFunctionIds();
        UserFunction userFunction = null;
        if (userFunctionIds != null) {
            Collection<UserFunction> userFunctions =
                    catalogService.getUserFunctions(userFunctionIds);
            if (!CollectionUtils.isNullOrEmpty(userFunctions) && userFunctions.size() == 1) {
                userFunction = userFunctions.iterator().next();
            }
        }
        return userFunction;

    }

    /**
     * Builds a translation key from the enum constant's name. An id that Category.fromValue
     * rejects yields "catalog.categories.name.None".
     */
    private String getUse(int categoryId) {
        Category category = getCategoryById(categoryId);
        return "catalog.categories.name." + category.name();
    }

    /**
     * Category.fromValue throws IllegalArgumentException for an unknown id. That case is logged as
     * a warning and mapped to Category.None, so callers never receive null.
     */
    private Category getCategoryById(int categoryId) {
        Category category = null;
        try {
            category = Category.fromValue(categoryId);
        } catch (IllegalArgumentException e) {
            logger.warn("No Category found for category id " + categoryId, e);
            category = Category.None;
        }
        return category;
    }

    /**
     * The Common and None categories are marked as not displayable, and every other category as
     * displayable.
     */
    private boolean isDisplayableUsage(int categoryId) {
        boolean isDisplayableUse;
        Category category = getCategoryById(categoryId);
        switch (category) {
            case Common:
            case None:
                isDisplayableUse = false;
                break;
            default:
                isDisplayableUse = true;
                break;
        }
        return isDisplayableUse;
    }

    /**
     * Copies the translated parameters into the channel entry in the map's iteration order, which
     * is display order.
     */
    private void addTranslatedParameters(ChannelReportDO channelReportDO) {
        Map<String, String> translatedParametersMap = translateParameters(channelReportDO.getChannel());

        for (Map.Entry<String, String> translatedParameter : translatedParametersMap.entrySet()) {
            channelReportDO.addParameter(translatedParameter.getKey(), translatedParameter
                    .getValue());
        }
    }

    /**
     * Returns translated parameter names mapped to translated values in display order, and returns
     * an empty map for a null channel. The LinkedHashMap keeps insertion order. If two parameters
     * translate to the same name, the later value replaces the earlier one but keeps the first
     * position.
     */
    private Map<String, String> translateParameters(Channel channel) {

        Map<String, String> translatedParametersMap = new LinkedHashMap<String, String>();
        if (channel == null) {
            return translatedParametersMap;
        }
        String translatedKey;
        String translatedValue;
        List<Parameter> sortedParameters = channel.getParameterList();
        // Collections.sort reorders the list returned by getParameterList in place, in ascending
        // displayOrder. Equal orders keep their relative position because the sort is stable.
        Collections.sort(sortedParameters, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter o1, Parameter o2) {
                return Integer.compare(o1.getDisplayOrder(), o2.getDisplayOrder());
            }
        });
        for (Parameter parameter : sortedParameters) {
            if (isVisible(channel, parameter)) {
                translatedKey = translate(parameter.getName());
                translatedValue = translateParameterValue(parameter, translatedKey);
                // Parameters whose value cannot be resolved are omitted: an unknown catalog entry,
                // an enum value with no label, or an empty translated name.
                if ((translatedValue != null) && (translatedKey != null)) {
                    translatedParametersMap.put(translatedKey, translatedValue);
                }
            }
        }
        return translatedParametersMap;
    }

    /**
     * A visible parameter of a generic channel with a positive user function id gets one more
     * check against that function. In every other case the parameter's own visibility flag
     * decides.
     */
    private boolean isVisible(Channel channel, Parameter parameter) {
        if (channel.isGenericChannel() && parameter.isVisibile()) {
            Integer userFunctionId = channel.getUserFunctionId();
            // specific case if generic function
            if (userFunctionId > 0) {
                return isParameterVisibleForUserFunctionId(channel, parameter, userFunctionId);
            }
        }
        return parameter.isVisibile();
    }

    /**
     * Parameters named in the user function's own parameter list are hidden. All others stay
     * visible, including when the user function or its parameter list cannot be found.
     */
    private boolean isParameterVisibleForUserFunctionId(Channel channel, Parameter parameter,
                                                        Integer userFunctionId) {
        ChannelCatalog channelCatalog =
                catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
        UserFunctionOfChannel userFunction =
                catalogService.getUserFunction(userFunctionId, channelCatalog);
        if ((userFunction != null) && (userFunction.getParameters() != null)) {
            for (ParametersOfUserFunction.Parameter pouf : userFunction.getParameters().getParameter()) {
                if ((pouf.getName() != null) && pouf.getName().equals(parameter.getName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Plain catalog parameters use the parameter's string value. Enum parameters map the
     * parameter's integer value to its translated label. For example, if the catalog lists value 2
     * with label "mode.auto", a parameter value of 2 yields the translation of "mode.auto", while
     * a value missing from the enum yields null.
     */
    private String translateParameterValue(Parameter parameter, String translatedKey) {
        String value = null;
        // An empty translated key only happens when the parameter name itself is null or empty,
        // because translate otherwise falls back to the key.
        if (!Strings.isNullOrEmpty(translatedKey)) {
            ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
            if (parameterCatalog != null) {
                if (CollectionUtils.isNullOrEmpty(parameterCatalog.getEnumValue())) {
                    value = parameter.getStringValue();
                } else {
                    // Guarantees that the reversed map exists before the lookup below, so the
                    // outer get is not null for this catalog name.
                    addReversedMapIfUnknown(parameterCatalog);
                    value = reversedEnumValues.get(parameterCatalog.getName()).get(parameter
                            .getValue().intValue());
                }
            } else {
                logger.error("Parameter is not in the catalog " + parameter.getNameRef());
            }
        } else {
            logger.error("Translated key not present for " + parameter.getName());
        }
        return value;
    }

    /**
     * Builds the product entries first. Then, for every device channel, it adds that channel's
     * translated parameters to the product entry with the matching product id. Device channels
     * whose product has no entry add nothing.
     */
    private void addProductReportDOs(TXA100ReportData txa100ReportData, List<Product> products) {
        List<ProductReportDO> loadedProductReportDOs = loadProductReportDOs(products);
        txa100ReportData.setProductReportDO(loadedProductReportDOs);

        ChannelFilterBuilder onlyDeviceChannels = new ChannelFilterBuilder();
        onlyDeviceChannels.withIsDevice(true);
        Map<String, String> translatedParamteres = null;
        List<Channel> channels = channelDao.getChannels(onlyDeviceChannels.build());
        for (Channel c : channels) {
            translatedParamteres = translateParameters(c);
            for (Map.Entry<String, String> translatedParameter : translatedParamteres.entrySet()) {
                ProductReportDO product = txa100ReportData.getProductReportDOById(c.getProductId());
                if (product != null) {
                    product.addParameter(translatedParameter.getKey(), translatedParameter
                            .getValue());
                }
            }
        }
    }

    /**
     * Builds one entry per product, in the input order. The list is presized to the product count.
     */
    private List<ProductReportDO> loadProductReportDOs(List<Product> products) {
        List<ProductReportDO> productsDO = new ArrayList<ProductReportDO>(products.size());
        for (Product product : products) {
            productsDO.add(buildProductReportDO(product));
        }
        return productsDO;
    }

    /**
     * Combines catalog data, the translated location and location path, and the input flag
     * computed from the product's non-device channels.
     */
    private ProductReportDO buildProductReportDO(Product product) {
        ProductReportDO productReportDO = new ProductReportDO(product);
        fillProductReportDOFromCatalog(productReportDO);
        productReportDO.setTranslatedLocation(getTranslatedLocation(product.getLocation()));
        productReportDO.setCompleteTranslatedLocationsPath(
                Joiner.on(" > ").join(getTranslatedLocationPath(product.getLocation())));
        productReportDO.setInput(isInputProduct(product));
        return productReportDO;
    }

    /**
     * Queries the non-device channels of this product only. It returns true as soon as one of them
     * is an input, and false when none are or when there are no such channels.
     */
    private boolean isInputProduct(Product product) {
        List<Channel> channels = channelDao.getChannels(
                new ChannelFilterBuilder().withIsDevice(false).withProductIds(Arrays.asList(product
                        .getId())).build());
        for (Channel c : channels) {
            if (c.isInput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the catalog has no entry for the product, the commercial reference and translated
     * description stay unset.
     */
    private void fillProductReportDOFromCatalog(ProductReportDO productReportDO) {
        ProductCatalog productCatalog = catalogService.getProduct(productReportDO.getProduct()
                .getProductCatalogReference(), null);
        if (productCatalog != null) {
            productReportDO.setCommercialReference(productCatalog.getCommercialReference());
            // The description key is built from the commercial reference that was set on the line
            // before, so these two steps must stay in this order.
            productReportDO.setTranslatedProductDescription(translate(
                    buildCatalogDescriptionTranslationKey(productReportDO.getCommercialReference
                            ())));
        }
    }

    /**
     * Returns null when the topology service throws. getTranslatedLocation then yields null.
     */
    private Location getDefaultLocation() {
        Location location;
        try {

            location = locationService.getLocation(1L); // 1L is default
        } catch (TopologyException e) {
            logger.error("Error getting default location with id {}", 1L, e);
            location = null;
        }
        return location;
    }

    /**
     * Empty or null input, non-numeric input and failed lookups all fall back to the default
     * location. The translated name is null only when no location could be obtained at all.
     */
    private String getTranslatedLocation(String locationAsString) {
        Location location = null;
        if (Strings.isNullOrEmpty(locationAsString)) {
            location = getDefaultLocation();
        } else {
            try {
                location = locationService.getLocation(Long.parseLong(locationAsString));
            } catch (NumberFormatException | TopologyException e) {
                logger.error("Error getting location with id {}", locationAsString, e);
                location = getDefaultLocation();
            }
        }
        String translatedLocation = null;
        if (location != null) {
            translatedLocation = translate(location.getName());
        }
        return translatedLocation;
    }

    /**
     * Unlike getTranslatedLocation, there is no default fallback. Null, empty or non-numeric input
     * makes Long.parseLong throw NumberFormatException, which is logged, and an empty list is
     * returned, so the joined path becomes "".
     */
    private List<String> getTranslatedLocationPath(String locationAsString) {
        List<String> translatedLocationPath = new ArrayList<String>();
        List<Location> locationsPath = null;
        try {
            locationsPath = locationService.getLocationPath(Long.parseLong(locationAsString));
            for (Location location : locationsPath) {
                translatedLocationPath.add(translate(location.getName()));
            }
        } catch (NumberFormatException | TopologyException e) {
            logger.error("Error getting location with id {}", locationAsString, e);
        }
        return translatedLocationPath;
    }


    /**
     * For example, a commercial reference "ABC123" gives the key
     * "catalog.product.productdescription.ABC123". A null reference is formatted as "null".
     */
    private String buildCatalogDescriptionTranslationKey(String productCommercialReference) {
        return MessageFormat.format("catalog.product.productdescription.{0}",
                productCommercialReference);
    }

    /**
     * Builds the value-to-label map once per catalog name per run, translating each label. If two
     * enum entries share a value, the later label replaces the earlier one.
     */
    private void addReversedMapIfUnknown(ParameterCatalog parameterCatalog) {
        String key = parameterCatalog.getName();
        if (!reversedEnumValues.containsKey(key)) {
            Map<Integer, String> reversedMap = new HashMap<Integer, String>();
            for (ParameterEnumValues value : parameterCatalog.getEnumValue()) {
                reversedMap.put(value.getValue(), translate(value.getLabel()));
            }
            reversedEnumValues.put(key, reversedMap);
        }
    }

    /**
     * Looks the key up in the current language and falls back to the key itself when the
     * translation is null or empty. For example, "room.kitchen" with no translation stays
     * "room.kitchen". A null key returns null, and an empty key returns "".
     */
    private String translate(String key) {
        String translatedString = "";
        if (!Strings.isNullOrEmpty(key)) {
            translatedString = translationServiceManager.translate(language, key);
        }
        if (Strings.isNullOrEmpty(translatedString)) {
            translatedString = key;
        }
        return translatedString;
    }

    /**
     * Decodes the channel's icon bytes with the charset named "UNICODE". It returns null, after
     * logging, if the runtime rejects that charset name.
     */
    private String getUseIcon(Channel c) {
        String iconCode = null;
        try {
            iconCode = new String(c.getAsciiCode(), "UNICODE");
        } catch (UnsupportedEncodingException e) {
            logger.error("An error occurs when trying to get channel iconCode", e);
        }
        return iconCode;
    }

    /**
     * Writes each byte as unsigned hex without zero padding. For example, bytes 0x0A and 0xFF give
     * "a" followed by "ff", that is "aff". Null or empty input gives "".
     */
    private String toStringValue(byte[] input) {
        StringBuilder sb = new StringBuilder();
        if (input != null && input.length > 0) {
            for (byte b : input) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Same decoding as getUseIcon, applied to the user function's icon bytes. Failures are logged
     * and give null.
     */
    private String getUserFunctionIcon(UserFunction userFunction) {
        String iconCode = null;
        try {
            iconCode = new String(userFunction.getAsciiCode(), "UNICODE");
        } catch (UnsupportedEncodingException e) {
            logger.error("An error occurs when trying to get userFunction iconCode", e);
        }
        return iconCode;
    }

    /**
     * Returns the first bound service that matches the report type and the layout strategy key, in
     * binding order, or null when none does.
     */
    private LayoutStrategyService<ReportData> getLayoutStrategyService(String reportType,
                                                                       String layoutStrategy) {
        LayoutStrategyService<ReportData> layoutService = null;
        for (LayoutStrategyService<ReportData> service : layoutStrategyServices) {
            if (service.doMatch(reportType, layoutStrategy)) {
                layoutService = service;
                break;
            }
        }
        return layoutService;
    }

    /**
     * Each layout strategy key declared by the report is rendered by its matching service. A
     * missing service only logs the type, the key and the report description's value for that key,
     * then continues with the remaining keys.
     */
    private void applyLayoutStrategies(TXA100ReportData reportData) {
        LayoutStrategyService<ReportData> layoutStrategyService;
        for (String layoutStrategy : reportData.getAvailableLayoutStrategiesKeys()) {
            layoutStrategyService = getLayoutStrategyService(getType(), layoutStrategy);
            if (layoutStrategyService != null) {
                layoutStrategyService.renderData(reportData);
            } else {
                logger.warn("No Layout Strategy Service found for parameters ({},{},{})", getType(),
                        layoutStrategy, reportData.getReportDescription().get(layoutStrategy));
            }
        }
    }

    /**
     * Called by the component runtime for each LayoutStrategyService that appears. Because the
     * reference policy is dynamic, this can happen while getData is running.
     */
    protected void bind(LayoutStrategyService<ReportData> layoutStrategyService) {
        logger.debug("A new layoutStrategy service has been bound: {}, hashcode: {}",
                layoutStrategyService.getClass(), layoutStrategyService.hashCode());
        layoutStrategyServices.add(layoutStrategyService);
    }

    /**
     * Removes the given service instance. Reports that are being built keep iterating over the
     * list snapshot they started with.
     */
    protected void unbind(LayoutStrategyService<ReportData> layoutStrategyService) {
        logger.debug("A new configurable service has been unbound: {}, hashCode: {}",
                layoutStrategyService.getClass(), layoutStrategyService.hashCode());
        layoutStrategyServices.remove(layoutStrategyService);
    }

    protected void bindProductManager(ProductManagerExposed productManager) {
        this.productManager = productManager;
    }

    /**
     * Each unbind method clears its field only when the given instance is the one currently held,
     * so a late unbind of a replaced service does not remove its replacement.
     */
    protected void unbindProductManager(ProductManagerExposed exposed) {
        if (this.productManager == exposed) {
            this.productManager = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

    protected void bindLinkDao(GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(GroupLinkDAO dao) {
        if (this.linkDao == dao) {
            this.linkDao = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (this.catalogService == service) {
            this.catalogService = null;
        }
    }

    protected void bindTranslationServiceManager(TranslationManager translationServiceManager) {
        this.translationServiceManager = translationServiceManager;
    }

    protected void unbindTranslationServiceManager(TranslationManager manager) {
        if (this.translationServiceManager == manager) {
            this.translationServiceManager = null;
        }
    }

    protected void bindLocationService(LocationsService locationService) {
        this.locationService = locationService;
    }

    protected void unbindLocationService(LocationsService service) {
        if (this.locationService == service) {
            this.locationService = null;
        }
    }

    protected void bindInstallerManager(InstallerManager installerManager) {
        this.installerManager = installerManager;
    }

    protected void unbindInstallerManager(InstallerManager manager) {
        if (this.installerManager == manager) {
            this.installerManager = null;
        }
    }

    protected void bindInstallationManager(InstallationManagerAdmin installationManager) {
        this.installationManager = installationManager;
    }

    protected void unbindInstallationManager(InstallationManagerAdmin admin) {
        if (this.installationManager == admin) {
            this.installationManager = null;
        }
    }

    /**
     * The coupler service supplies both the report translations and the coupler configuration.
     */
    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService == service) {
            this.couplerService = null;
        }
    }

    /**
     * The platform manager supplies the software version written into the report.
     */
    protected void bindPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    protected void unbindPlatformManager(PlatformManager manager) {
        if (this.platformManager == manager) {
            this.platformManager = null;
        }
    }
}
