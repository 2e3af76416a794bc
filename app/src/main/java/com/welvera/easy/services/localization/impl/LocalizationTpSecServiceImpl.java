/*
 * Drives localization of twisted-pair SEC products by writing KNX group values and device
 * properties directly, without coupler filters. Writing 1 or 0 to a fixed group address switches
 * the localization mode on or off. Visual effects are sent as bitmasks to a product's
 * localization-channel group address, with one bit per channel numbered by its localization index.
 * A channel's mask merges its own bit with those of other channels of the same product that have a
 * visual effect among the LocalizationManager items, so writing for one channel keeps the others'
 * bits set. Physical effects are tracked in inherited sets, and localizeChannel writes the
 * physical-effect property for one channel.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.localization.LocalizationChannelType;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationItemTypesEnum;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.nio.ByteBuffer;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Localization SEC implementation of the LocalizationService.
 * 
 */
@Component(immediate = true)
@Service(value = LocalizationService.class)
@Properties({
    // Registered with the same profile as the RF variant, but with TP as propertyMedia.
    @Property(name = "Profile", value = "SEC"),
    @Property(label = "propertyMedia", name = "propertyMedia", value = "TP"),
})
public class LocalizationTpSecServiceImpl extends AbstractLocalizationSecService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // Receives 1 when the mode starts or is refreshed, and 0 when it stops.
    private final GroupAddress localizationModeGroupAddress = new GroupAddress(0xC000);

    // Target of the all-zero frames sent by stopVisualEffectOnAllChannelTypes.
    private final GroupAddress channelActivationGroupAddress = new GroupAddress(0xC0FF);

    /** All channel activated on product value */
    private static final byte ALL_CHANNELS_ACTIVATED_VALUE = (byte) 0xFF;

    // START_INDEX and COUNT go with PID_PHYSICAL_EFFECT into the property write in
    // localizeChannel.
    private static final int START_INDEX = 1;

    private static final int COUNT = 2;

    /**
     * Physical effect property ID.
     */
    private static final int PID_PHYSICAL_EFFECT = 251;

    // Shared by both startEffect methods and also by stopEffect(Product, boolean).
    private static final String UNABLE_TO_START_LOCALIZATION_ON_CHANNEL = "Unable to start localization on channel";

    @Reference
    ProductDAO productDAO;

    // Source of the active localization items merged into each channel bitmask.
    @Reference
    LocalizationManager localizationManager;

    @Override
    public void startLocalizationMode() throws LocalizationException {
        try {
            // Write failures are logged and not rethrown, so the timer starts only after a
            // successful write.
            knxCommunicator.groupValueWrite(localizationModeGroupAddress, 1);
            startPhysicalEffectTimer();
        }
        catch (KnxCommunicatorException e) {
            logErrorUnableToStartLocalizationMode(e);
        }
    }

    private void logErrorUnableToStartLocalizationMode(KnxCommunicatorException e) {
        LOGGER.error("Unable to start localization mode on SEC products", e);
    }

    @Override
    public void startLocalizationMode(GroupAddress groupAddress) throws LocalizationException {
        try {
            // Unlike the no-argument form, this writes to the caller's group address and leaves
            // the physical-effect timer alone.
            knxCommunicator.groupValueWrite(groupAddress, 1);
        }
        catch (KnxCommunicatorException e) {
            logErrorUnableToStartLocalizationMode(e);
        }
    }

    @Override
    public void refreshLocalizationMode() throws LocalizationException {
        try {
            knxCommunicator.groupValueWrite(localizationModeGroupAddress, 1);
        }
        catch (KnxCommunicatorException e) {
            logErrorUnableToStartLocalizationMode(e);
        }
    }

    @Override
    public void stopLocalizationMode() throws LocalizationException {
        // The steps share one try block. If clearing visual effects fails, the mode is not
        // switched off, channels are not switched off and the physical set is not cleared, though
        // the timer has already stopped.
        stopPhysicalEffectTimer();
        try {
            stopVisualEffectOnAllChannelTypes();
            knxCommunicator.groupValueWrite(localizationModeGroupAddress, 0);
            switchOffEveryChannel();
            stopPhysicalEffectOnAllChannels();
        }
        catch (KnxCommunicatorException e) {
            LOGGER.error("Unable to stop localization mode on SEC products", e);
        }
    }

    @Override
    public void stopLocalizationMode(GroupAddress groupAddress) throws LocalizationException {
        try {
            // Only the group write is done; there is no timer, visual-effect or channel cleanup.
            knxCommunicator.groupValueWrite(groupAddress, 0);
        }
        catch (KnxCommunicatorException e) {
            LOGGER.error("Unable to stop localization mode on SEC products", e);
        }
    }

    @Override
    public void startEffect(Product product, boolean physicalEffect) throws LocalizationException {
        try {
            // Physical effects use the inherited product path. Visual effects turn on every
            // channel bit of the product at once, with one 0xFF byte per byte of the channel type.
            if (physicalEffect) {
                startPhysicalEffectOfProduct(product);
            } else {
                LocalizationChannel localizationChannel = getLocalizationChannel(product);
                knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
                                getChannelActivationValue(localizationChannel, true));
            }
        }
        catch (KnxCommunicatorException | ProductException e) {
            // Communicator and product errors are both wrapped with COMMUNICATION_ERROR.
            throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void startEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
        try {
            if (physicalEffect) {
                // A physical effect only adds the channel to the inherited sets; no frame is sent
                // here.
                channelsWithPhysicalEffect.add(channel);
                channelsPhysicallyLocalizedOnce.add(channel);
            } else {
                // The visual mask holds this channel's bit plus those of other channels of the
                // same product with an active visual effect.
                LocalizationChannel localizationChannel = getLocalizationChannel(getProduct(channel));
                knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
                                getChannelActivationValue(channel, localizationChannel, true));
            }
        }
        catch (KnxCommunicatorException | ProductException e) {
            throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void stopEffect(Product product, boolean physicalEffect) throws LocalizationException {
        try {
            if (!physicalEffect) {
                LocalizationChannel localizationChannel = getLocalizationChannel(product);
                // Stopping a whole product's visual effect sends all-zero bytes, which clears
                // every channel bit whatever other items are active.
                knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
                                getChannelActivationValue(localizationChannel, false));
            } else {
                stopPhysicalEffectOfProduct(product);
            }
        }
        catch (KnxCommunicatorException | ProductException e) {
            throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void stopEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
        try {
            if (physicalEffect) {
                boolean physicalEffectListContainsChannel = channelsWithPhysicalEffect.remove(channel);
                // An absent channel raises a LocalizationException here, where the RF variant only
                // logs a warning.
                if (!physicalEffectListContainsChannel) {
                    throw new LocalizationException("Channel has no physical effect",
                                    LocalizationExceptionCode.COMMUNICATION_ERROR);
                }
            } else {
                LocalizationChannel localizationChannel = getLocalizationChannel(getProduct(channel));
                // With started false the channel's own bit is left out while the product's other
                // visual channels keep theirs. For example, clearing index 3 while index 1 is
                // still active sends 1 instead of 5.
                knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
                                getChannelActivationValue(channel, localizationChannel, false));
            }
        }
        catch (KnxCommunicatorException | ProductException e) {
            throw new LocalizationException("Unable to stop localization on channel", e,
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void stopEffect(boolean physicalEffect) throws LocalizationException {
        try {
            // Clears either all physical tracking or all visual effects, never both in one call.
            if (physicalEffect) {
                stopPhysicalEffectOnAllChannels();
            } else {
                stopVisualEffectOnAllChannelTypes();
            }
        }
        catch (KnxCommunicatorException e) {
            throw new LocalizationException("Unable to stop localization effect on installation", e,
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }
    }


    @Override
    protected void localizeChannel(Channel channel) {

        IndividualAddress productIndividualAddress = channel.getProductIndividualAddress();
        int configurationObjectIndex = channel.getConfigurationObjectIndex();
        // getData receives the zero-based localization index, e.g. localization index 4 gives 3.
        Integer index = channel.getLocalizationIndex() - 1;

        try {
            // The write targets the channel's configuration object with no coupler filters
            // involved, and failures are only logged.
            knxCommunicator.propertyWriteWithoutResponse(productIndividualAddress, configurationObjectIndex,
                            PID_PHYSICAL_EFFECT, COUNT, START_INDEX, getData(index));
        }
        catch (KnxCommunicatorException e) {
            logger.error(
                            "Error occurs when doing the physical effect to the channel " + index + " of product "
                                            + productIndividualAddress.getAddress(), e);
        }

    }

    /**
     * Converts the frame data value into the channel index.
     * 
     * @param dataLong the data long
     * @return the channel index from frame data
     */
    @Override
    protected int getChannelIndexFromFrameData(byte[] dataLong) {

        // Bytes run most significant first, so the last byte carries channels 1 to 8. The first
        // nonzero byte wins and only its lowest set bit counts: {0x00, 0x04} gives 2 + 1 + 8*0 =
        // 3, and {0x01, 0x00} gives 0 + 1 + 8*1 = 9. Sign extension of a nonzero byte does not
        // change its trailing zeros. All-zero or empty data yields -1.
        for (int bytePos = 0; bytePos < dataLong.length; bytePos++) {
            if (dataLong[bytePos] != 0) {
                return Integer.numberOfTrailingZeros(dataLong[bytePos]) + 1 + 8 * ((dataLong.length - bytePos) - 1);
            }
        }
        return -1;
    }

    @Override
    protected boolean filterFrame(L_Data_cEMI frame) {
        boolean filter = false;
        int source = frame.getSource();

        int individualGroupAddress = frame.getDestination();
        // Destinations 0xC001 to 0xC0FE, both inclusive, lie strictly between the values given to
        // the mode and all-channel addresses, so frames sent to those two are rejected.
        filter = individualGroupAddress >= 0xC001 && individualGroupAddress <= 0xC0FE;

        // The source must also lie within the inclusive TP bounds.
        filter =
                        filter && source >= IndividualAddressConstants.LOWER_BOUND_TP.intValue()
                                        && source <= IndividualAddressConstants.UPPER_BOUND_TP.intValue();

        return filter;
    }

    /**
     * Gets the event dictionnary. In order to filter on reception of data event.
     * 
     * @return the event dictionnary
     */
    @Override
    protected Dictionary<String, Object> getEventDictionnary() {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        String[] topics = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"};
        dict.put("event.topics", topics);
        // The topic is the same as in the RF variant; only the apci filter value differs.
        String eventFilter = "(apci=128)";
        dict.put("event.filter", eventFilter);
        return dict;
    }

    private void stopVisualEffectOnAllChannelTypes() throws KnxCommunicatorException {
        // Sends one all-zero frame for each payload width from one to four bytes. The first
        // failing write aborts the rest and propagates to the caller.
        knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] {0});
        knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] {0, 0});
        knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] {0, 0, 0});
        knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] {0, 0, 0, 0});

    }

    private void stopPhysicalEffectOnAllChannels() {
        // Only the active set is emptied; channelsPhysicallyLocalizedOnce keeps its entries.
        channelsWithPhysicalEffect.clear();
    }

    /**
     * Get the channel activation value
     * 
     * @param effectChannel
     * @param localizationChannel
     * @param startedChannel
     * @return the channel activation value
     * @throws LocalizationException
     */
    private byte[] getChannelActivationValue(Channel effectChannel, LocalizationChannel localizationChannel,
                    boolean startedChannel) throws LocalizationException {

        if (effectChannel == null) {
            throw new LocalizationException("Channel is null", LocalizationExceptionCode.COMMUNICATION_ERROR);
        }

        byte[] channelActivationValue = null;

        // The integer mask is built first and then sized by the type of the product's localization
        // channel. An unknown catalog reference yields a null type, which
        // getLocalizationByteArrayFromInt rejects.
        int activationValueAfterStart = getActivationValue(effectChannel, startedChannel);
        LocalizationChannelType localisationChannelType =
                        LocalizationChannelType.getEnum(localizationChannel.getChannelCatalogReference().toString());

        channelActivationValue = getLocalizationByteArrayFromInt(localisationChannelType, activationValueAfterStart);

        return channelActivationValue;
    }

    /**
     * Get the channel activation value
     * 
     * @param localizationChannel
     * @param startedChannels
     * @return the channel activation value
     * @throws LocalizationException
     * @throws ProductException
     */
    private byte[] getChannelActivationValue(LocalizationChannel localizationChannel, boolean startedChannels)
                    throws LocalizationException, ProductException {

        LocalizationChannelType localisationChannelType =
                        LocalizationChannelType.getEnum(localizationChannel.getChannelCatalogReference().toString());

        // getEnum yields null for an unknown catalog reference.
        if (localisationChannelType == null) {
            throw new LocalizationException("Unknown localization channel type", LocalizationExceptionCode.BAD_REQUEST);
        }

        // For example, a two-byte type gives {0xFF, 0xFF} when started and {0, 0} when stopped.
        byte[] channelActivationValue = new byte[localisationChannelType.getByteCount()];
        for (int byteNumber = 0; byteNumber < localisationChannelType.getByteCount(); byteNumber++) {
            channelActivationValue[byteNumber] = startedChannels ? ALL_CHANNELS_ACTIVATED_VALUE : 0;
        }

        return channelActivationValue;
    }

    private int getActivationValue(Channel channel, boolean isStarted) throws LocalizationException {
        if (channel == null) {
            throw new LocalizationException("Channel is null ", LocalizationExceptionCode.BAD_REQUEST);
        }

        int activationValue = 0;

        // When stopping, the channel's own bit stays clear.
        if (isStarted) {
            activationValue |= getShiftedBitValue(channel.getLocalizationIndex());
        }

        // Each item may trigger a channel lookup. Non-channel and physical-effect items are
        // skipped by getChannelWithVisualEffect, and a null lookup result adds nothing.
        for (LocalizationItem li : localizationManager.getLocalizationItems()) {
            Channel visualEffectChannel = getChannelWithVisualEffect(li);
            if (visualEffectChannel != null) {
                // Example: a started channel at localization index 3 plus a visual item at index 1
                // of the same product gives 4 | 1 = 5.
                activationValue |= getShiftedBitValue(channel, visualEffectChannel);
            }
        }

        return activationValue;
    }

    private Product getProduct(Channel channel) throws LocalizationException {
        if (channel == null) {
            throw new LocalizationException("Channnel type is null ", LocalizationExceptionCode.BAD_REQUEST);
        }
        Long productId = channel.getProductId();
        // The result is not checked here; getLocalizationChannel rejects a null product with
        // BAD_REQUEST.
        return productDAO.findById(productId);
    }

    private LocalizationChannel getLocalizationChannel(Product product) throws LocalizationException,
                    ProductException {
        if (product == null) {
            throw new LocalizationException("Product is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        // A null product and a product without a localization channel both end in BAD_REQUEST.
        LocalizationChannel channel = channelDao.getLocalizationChannel(product);
        if (channel == null) {
            throw new LocalizationException("Localization channel is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        return channel;
    }

    private Channel getChannelWithVisualEffect(LocalizationItem li) {
        // Any effect other than PHYSICAL_EFFECT counts as visual.
        if (li.getItemType() == LocalizationItemTypesEnum.CHANNEL
                        && li.getEffect() != LocalizationEffectsEnum.PHYSICAL_EFFECT) {
            Long itemId = li.getItemId();
            return channelDao.getChannel(itemId);
        }
        return null;
    }

    private byte[] getLocalizationByteArrayFromInt(LocalizationChannelType localisationChannelType,
                    int newActivationValueInt) throws LocalizationException {
        if (localisationChannelType == null) {
            throw new LocalizationException("Channnel type is null ", LocalizationExceptionCode.BAD_REQUEST);
        }

        byte[] channelActivationValue = null;

        // The buffer is filled big-endian: byte i counted from the right holds bits 8i to 8i+7, so
        // bits beyond the type's width are dropped. For a two-byte type and value 5, index 1 gets
        // 5 and index 0 gets 0, giving {0x00, 0x05}. A byte count of zero leaves the result null.
        ByteBuffer buffer = ByteBuffer.allocate(localisationChannelType.getByteCount());

        int index = localisationChannelType.getByteCount() - 1;
        for (int i = 0; i < localisationChannelType.getByteCount(); i++) {
            channelActivationValue = buffer.put(index--, (byte) (newActivationValueInt >> (i * 8))).array();
        }

        return channelActivationValue;
    }

    /**
     * Get the activation value for multiple channel
     * 
     * @param effectChannel
     * @param localizationItemChannel
     * @return the bit of the localization item channel, or 0
     * @throws LocalizationException
     */
    private int getShiftedBitValue(final Channel effectChannel, final Channel localizationItemChannel)
                    throws LocalizationException {

        if (localizationItemChannel == null) {
            throw new LocalizationException("Null localization item channel ",
                            LocalizationExceptionCode.COMMUNICATION_ERROR);
        }

        int shiftedBitValue = 0;

        // The effect channel's own item is skipped, so stopping its effect does not set its bit
        // again, and channels of other products never contribute.
        if (!localizationItemChannel.getId().equals(effectChannel.getId())
                        && localizationItemChannel.getProductId().equals(effectChannel.getProductId())) {
            shiftedBitValue = getShiftedBitValue(localizationItemChannel.getLocalizationIndex());
        }

        return shiftedBitValue;
    }

    private int getShiftedBitValue(int index) {
        // Localization index 1 maps to value 1 and index 8 to 128. Java keeps only five bits of a
        // shift count, so index 33 repeats bit 0 and index 0 gives the sign bit.
        return 1 << (index - 1);
    }

    // Binding methods

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        // Cleared only when the unbound DAO is the current one.
        if (productDAO == dao) {
            productDAO = null;
        }
    }

    protected void bindLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    protected void unbindLocalizationManager(LocalizationManager manager) {
        // Same identity check as unbindProductDAO.
        if (localizationManager == manager) {
            localizationManager = null;
        }
    }
}
