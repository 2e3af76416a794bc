/*
 * Builds localization Request objects through RequestBuilder, one static method per request type.
 * Every public method marks its request as not persisted, DIRECT override, IDLE state and skipping
 * downloadable items, and sets a type string from LocalizationRequestConstants. Mode and item
 * requests all share the fixed "localization" group and IGNORE errors. The group-address write
 * uses a group derived from the channel and RETRY errors, and it carries three inner requests
 * built by the private helpers.
 */
package com.welvera.easy.services.localization.request;

import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Request Factory for the localization requests.
 */
public class LocalizationRequestFactory {

    /**
     * Group shared by every mode and item request, whereas channel writes get a group from
     * getGroupFromChannel.
     */
    private static final String GROUP = "localization";

    private LocalizationRequestFactory() { }

    /**
     * Builds one outer request per channel that carries the channel, its index and its product
     * individual address, and bundles the three per-channel group-address writes as inner
     * requests.
     */
    public static Request createWriteLocalizationGroupAddressesRequest(LocalizationChannel channel) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType(LocalizationRequestConstants.WRITE_LOCALIZATION_MODE_GROUP_ADDRESS);
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        requestBuilder.withGroup(getGroupFromChannel(channel));
        // This is the only request here built with RETRY and a retry count of 3; all the others
        // use IGNORE.
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withSkipDownloadableItem(true);

        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());

        // Inner requests are added as localization-mode perso, channel activation, then channel
        // activation perso, with priorities 2, 1 and 2 set by their helpers.
        final List<Request> innerRequests = new ArrayList<>();
        innerRequests.add(getWriteLocalizationModePersoRequest(channel));
        innerRequests.add(getWriteChannelActivationRequest(channel));
        innerRequests.add(getWriteChannelActivationPersoRequest(channel));

        requestBuilder.withInnerRequests(innerRequests);

        return requestBuilder.build();
    }

    /**
     * Inner request for the localization-mode perso group address; it sets only type, channel,
     * priority 2 and the channel group, leaving persist, state and error mode unset.
     */
    private static Request getWriteLocalizationModePersoRequest(LocalizationChannel channel) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withType(LocalizationRequestConstants.WRITE_LOCALIZATION_MODE_PERSO_GROUP_ADDRESS);
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(getGroupFromChannel(channel));

        return requestBuilder.build();
    }

    private static Request getWriteChannelActivationPersoRequest(LocalizationChannel channel) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withType(LocalizationRequestConstants.WRITE_CHANNEL_ACTIVATION_PERSO_GROUP_ADDRESS);
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(getGroupFromChannel(channel));

        return requestBuilder.build();
    }

    /**
     * Inner request for the channel activation group address; it has priority 1, the only inner
     * request below 2.
     */
    private static Request getWriteChannelActivationRequest(LocalizationChannel channel) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withType(LocalizationRequestConstants.WRITE_CHANNEL_ACTIVATION_GROUP_ADDRESS);
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(1);
        requestBuilder.withGroup(getGroupFromChannel(channel));

        return requestBuilder.build();
    }

    /**
     * The group name is formatted from three ids in order: the media type's string form, the
     * product id and the channel id. Two channels of the same product and media type therefore
     * differ only in the last id. It accepts any MappableChannel, and the LocalizationChannel
     * callers pass theirs in here.
     */
    private static String getGroupFromChannel(MappableChannel channel) {
        final MediaType mediaType = channel.getMediaType();
        final String[] ids = { mediaType.toString(), String.valueOf(channel.getProductId()), String.valueOf(channel.getId()) };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /**
     * Start request with no properties; it shares its settings with the stop and refresh requests
     * except for priority.
     */
    public static Request createStartLocalizationModeRequest() {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_MODE_START)
                .withState(MessageState.IDLE);

        return requestBuilder.build();
    }

    public static Request createStopLocalizationModeRequest() {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_MODE_STOP)
                .withState(MessageState.IDLE);

        // The stop request is the only one here given a negative priority, -2; the start and
        // refresh requests set none.
        requestBuilder.withPriority(-2);

        return requestBuilder.build();
    }

    public static Request createRefreshLocalizationModeRequest() {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_MODE_REFRESH)
                .withState(MessageState.IDLE);

        return requestBuilder.build();
    }

    /**
     * Add request carrying the item, the manualLoc flag and the clientKey; clientKey is a boxed
     * Long and is stored as passed, with no null check here.
     */
    public static Request createAddLocalizationItemRequest(LocalizationItem item, boolean manualLoc, Long clientKey) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true)
                .withProperty(LocalizationRequestConstants.ITEM, item)
                .withProperty(LocalizationRequestConstants.MANUAL_LOC, manualLoc)
                .withProperty(LocalizationRequestConstants.LOCALIZATION_CLIENT_KEY, clientKey);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_ADD_ITEM)
                .withState(MessageState.IDLE);

        return requestBuilder.build();
    }

    /**
     * Same properties and settings as the add request, differing only in the type string.
     */
    public static Request createRemoveLocalizationItemRequest(LocalizationItem item, boolean manualLoc, Long clientKey) {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true)
                .withProperty(LocalizationRequestConstants.ITEM, item)
                .withProperty(LocalizationRequestConstants.MANUAL_LOC, manualLoc)
                .withProperty(LocalizationRequestConstants.LOCALIZATION_CLIENT_KEY, clientKey);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_REMOVE_ITEM)
                .withState(MessageState.IDLE);

        return requestBuilder.build();
    }

    /**
     * Remove-all request carries no item or client key, and manualLoc is fixed to false rather
     * than taken from a parameter.
     */
    public static Request createRemoveLocalizationItemsRequest() {
        final RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true);

        requestBuilder.withType(LocalizationRequestConstants.LOCALIZATION_REMOVE_ITEMS)
                .withState(MessageState.IDLE)
                .withProperty(LocalizationRequestConstants.MANUAL_LOC, false);

        return requestBuilder.build();
    }

    /**
     * Effect-change request carries the item and the new effect under the EFFECT key, but no
     * manualLoc or clientKey property, unlike the add and remove requests.
     */
    public static Request changeEffectOfLocalizationItemRequest(LocalizationItem localizationItem, LocalizationEffectsEnum newEffect) {
        final RequestBuilder builder = new RequestBuilder();
        builder.withPersist(false)
                .withErrorMode(ErrorMode.IGNORE)
                .withOverrideMode(OverrideMode.DIRECT)
                .withGroup(GROUP)
                .withSkipDownloadableItem(true)
                .withProperty(LocalizationRequestConstants.ITEM, localizationItem)
                .withProperty(LocalizationRequestConstants.EFFECT, newEffect);

        builder.withType(LocalizationRequestConstants.LOCALIZATION_CHANGE_EFFECT_OF_ITEM)
                .withState(MessageState.IDLE);

        return builder.build();
    }

}
