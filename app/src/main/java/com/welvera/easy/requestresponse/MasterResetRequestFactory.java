/*
 * Builds the Request objects for factory reset, reset by serial number, reset checks, RF reset
 * steps and product restart, using only static methods. Each public method fills a new
 * RequestBuilder with a type string, state IDLE, named properties and a group name made by
 * EasyGroupFormatter, then builds it. Shared helpers set the defaults: createDefaultTpRequest
 * groups by product media and id and persists the request, while createDefaultRfRequest groups
 * under "RF", does not persist and ignores errors. The type strings and property keys written here
 * must match what a provider reads; MasterResetRequestProvider handles "factoryReset",
 * "tpResetBySn" and "checkfactoryResetTP".
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.RestartType;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Create different factory reset requests
 *
 */
public class MasterResetRequestFactory {

    /**
     * nb of retry for product restart
     */
    private static final int MASTER_RESET_REQUEST_NB_RETRY = 3;

    /**
     * The class has only static factory methods, so no instance is ever needed.
     */
    private MasterResetRequestFactory() {
        // nothing to do here
    }

    /**
     * Create a request factory reset
     *
     * @param product    product to factory reset.
     * @param checkReset if <code>true</code>, will check that the product went back to its factory address.
     * @return factory reset Request.
     */
    public static Request createFactoryResetRequestByProduct(final Product product, final boolean checkReset, int... nbOfretry) {
        ProductProfile profile = product.getProfile();
        IndividualAddress address = product.getIndividualAddress();
        SerialNumber sn = product.getSerialNumber();
        Integer configurationObjectIndex = product.getConfigurationObjectIndex();
        // Two group ids, media then product id, make isResetOnProduct true, so this request is
        // persisted and downloadable items are not skipped.
        String[] groupIds = {product.getMedia().toString(), String.valueOf(product.getId())};

        // Exactly one vararg value sets the retry count; no value or several values give the
        // default 5. For example, (p, true) gives 5, (p, true, 2) gives 2, and (p, true, 1, 2)
        // gives 5.
        int nbOfRetryAsInt = extractNbOfRetry(nbOfretry);

        // A product reset passes false for checkCouplerReset, so the provider's check accepts only
        // the TP factory address.
        return createFactoryResetRequest(profile, address, sn, configurationObjectIndex, groupIds, checkReset,
                nbOfRetryAsInt, false);
    }

    /**
     * Create a coupler factory reset
     *
     * @param couplerAddress coupler address
     * @param couplerSN      coupler serial number
     * @return factory reset Request.
     */
    public static Request createFactoryResetCouplerRequest(final IndividualAddress couplerAddress, final SerialNumber couplerSN) {
        // by default coupler media type is TP
        String[] groupIds = {MediaType.TP.toString()};
        // Passing null selects the default retry count of 5.
        int nbOfRetryAsInt = extractNbOfRetry(null);

        // A coupler uses profile SEC, configuration object index 3 and always-on reset checking,
        // with the RF factory address also accepted. Its single group id makes isResetOnProduct
        // false, so the request is not persisted and skips downloadable items.
        return createFactoryResetRequest(ProductProfile.SEC, couplerAddress, couplerSN, 3, groupIds, true,
                nbOfRetryAsInt, true);
    }

    /**
     * Returns 5 unless the array is non-null and holds exactly one element, which is then returned
     * as is, including zero or negative values.
     */
    private static int extractNbOfRetry(int[] nbOfretry) {
        int nbOfRetryAsInt = 5;
        if (nbOfretry != null && nbOfretry.length == 1) {
            nbOfRetryAsInt = nbOfretry[0];
        }
        return nbOfRetryAsInt;
    }

    /**
     * Create a generic factory ResetRequest
     *
     * @param profile                 product or coupler profile
     * @param address                 product or coupler address
     * @param sn                      product or coupler serial number
     * @param configurationObjectIndex product or coupler configurationObjectIndex
     * @param groupIds                coupler/product Ids
     * @param checkReset              if <code>true</code>, will check that the product went back to its factory address.
     * @param checkCouplerReset       if <code>true</code>, the RF factory address is also accepted when checking the reset.
     * @param retry number of times to retry in case of error
     * @return the built request
     */
    public static Request createFactoryResetRequest(final ProductProfile profile, final IndividualAddress address, final SerialNumber sn, final Integer configurationObjectIndex,
            final String[] groupIds, final boolean checkReset, int retry, boolean checkCouplerReset) {
        // The override mode is DIRECT and the error mode is RETRY with the given count.
        // Persistence depends on how many group ids were passed, as decided by isResetOnProduct.
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("factoryReset");
        // The provider reads these keys back. The profile is stored as its enum name and later
        // parsed with ProductProfile.getEnum. The configuration object index is stored as a
        // decimal string and later parsed with Integer.valueOf. Either may be null.
        requestBuilder.withProperty("product.serialNumber", sn);
        requestBuilder.withProperty("IndividualAddress", address);
        requestBuilder.withProperty("product.profile",
                profile == null ? null : profile.name());
        requestBuilder.withProperty("configurationObjectIndex",
                configurationObjectIndex != null ? configurationObjectIndex.toString() : null);

        // executeFactoryReset treats a missing checkReset or checkResetCoupler value as true, so
        // both are always written explicitly here.
        requestBuilder.withProperty("checkReset", checkReset);
        requestBuilder.withProperty("checkResetCoupler", checkCouplerReset);

        // The provider later recovers the media from this group name through
        // EasyGroupFormatter.getIdOf(group, "media") to choose the reset service.
        String groupName = EasyGroupFormatter.getGroupNameFromIdsString(groupIds);
        requestBuilder.withGroup(groupName);

        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(retry);

        // A product reset (media plus id) is persisted and keeps downloadable items. A coupler
        // reset (one id) is neither persisted nor allowed to download items.
        if (isResetOnProduct(groupIds)) {
            requestBuilder.withPersist(true);
            requestBuilder.withSkipDownloadableItem(false);
        } else {
            requestBuilder.withPersist(false);
            requestBuilder.withSkipDownloadableItem(true);
        }
        return requestBuilder.build();
    }

    /**
     * Only the number of ids decides product versus coupler; the values themselves are not
     * inspected.
     */
    private static boolean isResetOnProduct(String[] groupIds) {
        return groupIds.length > 1;
    }

    /**
     * Uses the TP defaults, so errors are ignored and there is no retry. It carries the same four
     * properties as a factory reset because the provider may forward this request to factoryReset.
     */
    public static Request createTpFactoryResetBySnRequest(Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultTpRequest(product, requestBuilder);

        requestBuilder.withType("tpResetBySn");
        requestBuilder.withState(MessageState.IDLE);

        requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());
        requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
        requestBuilder.withProperty("product.profile",
                product.getProfile() == null ? null : product.getProfile().name());
        requestBuilder.withProperty("configurationObjectIndex",
                product.getConfigurationObjectIndex() != null ? product.getConfigurationObjectIndex().toString() : null);

        return requestBuilder.build();
    }


    /**
     * Mutates the caller's builder rather than creating one, so callers add the type and state
     * afterwards and may override these defaults, as getRfResetRequestBuilder does with the error
     * mode.
     */
    private static void createDefaultTpRequest(Product product, RequestBuilder requestBuilder) {
        requestBuilder.withPersist(true);
        requestBuilder.withSkipDownloadableItem(false);
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);

        String groupName = EasyGroupFormatter.getGroupNameFromIdsString(product.getMedia().toString(), String.valueOf(product.getId()));
        requestBuilder.withGroup(groupName);

        requestBuilder.withPriorityGroup(1);
    }

    /**
     * Returns the builder unbuilt so a caller can add more settings, such as a priority, before
     * building.
     */
    private static RequestBuilder createRfRequest(String type) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultRfRequest(requestBuilder);

        requestBuilder.withType(type);
        requestBuilder.withState(MessageState.IDLE);

        return requestBuilder;
    }

    /**
     * RF requests share one group named from "RF" alone, with no product id, and priority group 1.
     */
    private static void createDefaultRfRequest(RequestBuilder requestBuilder) {
        requestBuilder.withPersist(false);
        requestBuilder.withSkipDownloadableItem(true);
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);

        String groupName = EasyGroupFormatter.getGroupNameFromIdsString("RF");
        requestBuilder.withGroup(groupName);

        requestBuilder.withPriorityGroup(1);
    }

    /**
     * Carries no properties; only the type distinguishes it.
     */
    public static Request createReadCodePinRequest() {
        return createRfRequest("readRfCodePin").build();
    }


    public static Request createWrapUpRfResetRequest() {
        RequestBuilder createRfRequestBuilder = createRfRequest("wrapUpRfReset");
        // This is the only RF request given an explicit priority (40) on top of priority group 1.
        createRfRequestBuilder.withPriority(40);

        return createRfRequestBuilder.build();
    }

    public static Request createResetRfProductsRequest(DoaResponse doaResponse) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultRfRequest(requestBuilder);

        requestBuilder.withType("resetUnknownRfProducts");
        requestBuilder.withState(MessageState.IDLE);

        // The DoaResponse object is stored as is under "DoAResponse".
        requestBuilder.withProperty("DoAResponse", doaResponse);

        return requestBuilder.build();
    }

    public static Request createCheckProductResetRequest(final DoaResponse doaResponse) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultRfRequest(requestBuilder);

        requestBuilder.withType("readIABySN");
        requestBuilder.withState(MessageState.IDLE);


        // Same key as the reset request, but passed as a map through withProperties rather than
        // withProperty.
        Map<String, Object> props = new HashMap<>();
        props.put("DoAResponse", doaResponse);

        requestBuilder.withProperties(props);

        return requestBuilder.build();
    }

    public static Request createReadDoaRecordRequest(final Map<String, Object> params) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultRfRequest(requestBuilder);

        requestBuilder.withType("getProductToReset");
        requestBuilder.withState(MessageState.IDLE);
        // The caller's parameter map is handed over unchanged as the request properties.
        requestBuilder.withProperties(params);

        return requestBuilder.build();
    }

    /**
     * A null restart type becomes NONE, which the switch in the private overload maps to priority
     * 25.
     */
    public static Request createProductRestartRequest(final Product product, RestartType restartType, final boolean override) {
        if (restartType == null) {
            restartType = RestartType.NONE;
        }

        return createProductRestartRequest(product.getMedia(), Long.valueOf(product.getId()), product.getProfile(), product.getIndividualAddress(),
                restartType, product.getSerialNumber(), product.getConfigurationObjectIndex(), override);
    }

    /**
     * Profile, address and media are converted with toString without null checks, so all three
     * must be non-null or a NullPointerException is thrown.
     */
    private static Request createProductRestartRequest(final MediaType media, final Long productId, final ProductProfile profile, final IndividualAddress address,
            final RestartType restartType,
            final SerialNumber serialNumber, final Integer configurationObjectIndex, final boolean override) {
        RequestBuilder requestBuilder = new RequestBuilder();

        requestBuilder.withState(MessageState.IDLE);

        // An override restart runs in DIRECT mode, once, unpersisted, with errors ignored. A
        // normal restart is persisted and retried MASTER_RESET_REQUEST_NB_RETRY (3) times, with no
        // override mode set.
        if (override) {
            requestBuilder.withOverrideMode(OverrideMode.DIRECT);
            requestBuilder.withPersist(false);
            requestBuilder.withSkipDownloadableItem(true);
            requestBuilder.withErrorMode(ErrorMode.IGNORE);
            requestBuilder.withSkipDownloadableItem(true);

        } else {
            requestBuilder.withPersist(true);
            requestBuilder.withErrorMode(ErrorMode.RETRY);
            requestBuilder.withRetry(MASTER_RESET_REQUEST_NB_RETRY);
        }

        requestBuilder.withType("productRestart");
        // Unlike the factory reset request, profile, address and media are stored here as strings,
        // while product.id stays a Long.
        requestBuilder.withProperty("product.profile", profile.toString());
        requestBuilder.withProperty("IndividualAddress", address.toString());
        requestBuilder.withProperty("product.id", productId);
        requestBuilder.withProperty("product.serialNumber", serialNumber);
        requestBuilder.withProperty("product.media", media.toString());
        requestBuilder.withProperty("configurationObjectIndex",
                configurationObjectIndex != null ? configurationObjectIndex.toString() : null);

        String groupName = EasyGroupFormatter.getGroupNameFromIdsString(String.valueOf(media), String.valueOf(productId));
        requestBuilder.withGroup(groupName);

        requestBuilder.withPriorityGroup(1);

        // HIGH_PRIORITY gives priority 1. LOW_PRIORITY, NONE and any other value give 25.
        switch (restartType) {

        case LOW_PRIORITY:
            requestBuilder.withPriority(25);
            break;
        case HIGH_PRIORITY:
            requestBuilder.withPriority(1);
            break;

        default:
            requestBuilder.withPriority(25);
            break;
        }

        return requestBuilder.build();
    }

    /**
     * Same as the Product variant, but all fields come from the channel. The null restart type is
     * replaced in a local copy, not in the parameter.
     */
    public static Request createProductRestartRequest(final Channel channel, final RestartType restartType, final boolean override) {
        RestartType typeToUse = restartType;
        if (typeToUse == null) {
            typeToUse = RestartType.NONE;
        }

        return createProductRestartRequest(channel.getMediaType(), channel.getProductId(), channel.getProductProfile(), channel.getProductIndividualAddress(),
                typeToUse, channel.getProductSerialNumber(), channel.getConfigurationObjectIndex(), override);
    }

    /**
     * Uses the TP defaults (product group, persisted, errors ignored) but carries only the serial
     * number.
     */
    public static Request createCheckRfFactoryResetRequest(final Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultTpRequest(product, requestBuilder);

        requestBuilder.withType("rfCheckReset");
        requestBuilder.withState(MessageState.IDLE);

        requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());

        return requestBuilder.build();
    }

    /**
     * Builds the workflow request with the caller's checkReset flag.
     */
    public static Request createRfResetWorkflowRequest(final Product product, final boolean checkReset) {

        return getRfResetRequestBuilder(product, checkReset).withType("rfResetWorkflow").build();
    }

    /**
     * Starts from the TP defaults, then replaces the IGNORE error mode with RETRY and one retry.
     * No type is set here, so each caller must add one before building.
     */
    private static RequestBuilder getRfResetRequestBuilder(final Product product, final boolean checkReset) {
        RequestBuilder requestBuilder = new RequestBuilder();

        createDefaultTpRequest(product, requestBuilder);

        requestBuilder.withState(MessageState.IDLE);

        requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());
        requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());

        requestBuilder.withProperty("checkReset", checkReset);

        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(1);

        return requestBuilder;
    }

    /**
     * Built without the shared helpers: DIRECT override, product group, RETRY with 5 retries,
     * persisted, and no priority group. The provider reads only the serial number from it.
     */
    public static Request createCheckFactoryResetTPRequest(Product product) {
        {
            RequestBuilder requestBuilder = new RequestBuilder();

            requestBuilder.withState(MessageState.IDLE);
            requestBuilder.withOverrideMode(OverrideMode.DIRECT);
            requestBuilder.withType("checkfactoryResetTP");
            requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());

            String[] groupIds = {product.getMedia().toString(), String.valueOf(product.getId())};
            String groupName = EasyGroupFormatter.getGroupNameFromIdsString(groupIds);
            requestBuilder.withGroup(groupName);

            requestBuilder.withErrorMode(ErrorMode.RETRY);
            requestBuilder.withRetry(5);

            requestBuilder.withPersist(true);
            requestBuilder.withSkipDownloadableItem(false);
            return requestBuilder.build();
        }
    }

    /**
     * Same as the workflow request except that checkReset is always true and the type differs.
     */
    public static Request createRfResetRequestForProductDownload(Product product) {
        return getRfResetRequestBuilder(product, true).withType("rfResetForProductDownload").build();
    }
}
