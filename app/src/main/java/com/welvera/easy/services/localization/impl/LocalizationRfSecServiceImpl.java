/*
 * Drives localization of radio SEC products through the KNX coupler. Starting or refreshing the
 * mode starts coupler filters built for routed point-to-point broadcast in localization mode.
 * Stopping it stops those filters, switches off every channel and clears the physical-effect set.
 * Channel effects are tracked in the inherited channelsWithPhysicalEffect and
 * channelsPhysicallyLocalizedOnce sets, and localizeChannel wraps one property write in a locked
 * filter session. Incoming frames are narrowed by the event filter and by filterFrame on the
 * source address, and the second data byte is mapped to a channel number.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.knxng.common.AbstractKnxException;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.math.BigInteger;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(value = LocalizationService.class)
@Properties({
    // The Profile and propertyMedia properties tell this registration apart from the TP variant,
    // which shares the SEC profile.
    @Property(name = "Profile", value = "SEC"),
    @Property(label = "propertyMedia", name = "propertyMedia", value = "RF"),
})
public class LocalizationRfSecServiceImpl extends AbstractLocalizationSecService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    KnxCouplerService couplerService;

    @Reference
    CouplerFiltersControllerService couplerFiltersControllerService;

    @Override
    public void startLocalizationMode() throws LocalizationException {
        // Without an available coupler nothing is started and no error is reported; filter
        // failures are logged, not rethrown, so the timer starts only when the filters did.
        if (couplerService.isCouplerAvailable()) {
            try {
                couplerFiltersControllerService.startFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                                .withLocalizationMode().build());
                startPhysicalEffectTimer();
            }
            catch (AbstractKnxException e) {
                LOGGER.error("Unable to start localization mode on RF SEC products", e);
            }
        }
    }

    @Override
    public void refreshLocalizationMode() throws LocalizationException {
        // Re-sends the same filters as startLocalizationMode without touching the physical-effect
        // timer; the stopEffect methods call it after each effect change.
        if (couplerService.isCouplerAvailable()) {
            try {
                couplerFiltersControllerService.startFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                                .withLocalizationMode().build());
            }
            catch (AbstractKnxException e) {
                LOGGER.error("Unable to start localization mode on RF SEC products", e);
            }
        }
    }

    @Override
    public void stopLocalizationMode() throws LocalizationException {
        // The timer is stopped first, even when no coupler is available. The remaining steps run
        // in order, so a failing stopFilters skips switching channels off and clearing the set.
        stopPhysicalEffectTimer();

        if (couplerService.isCouplerAvailable()) {
            try {
                couplerFiltersControllerService.stopFilters();
                switchOffEveryChannel();
                stopPhysicalEffectOnAllChannels();
            }
            catch (AbstractKnxException e) {
                LOGGER.error("Unable to stop localization mode on RF SEC products", e);
            }
        }
    }

    @Override
    public void startEffect(Product product, boolean physicalEffect) throws LocalizationException {
        // The physicalEffect flag is not consulted: every product effect here goes through the
        // inherited physical-effect path.
        startPhysicalEffectOfProduct(product);
    }

    @Override
    public void startEffect(Channel channel, boolean physicalEffect) {
        // The flag is ignored here too; the channel joins both sets, and only the first is emptied
        // later by the stop methods of this class.
        channelsWithPhysicalEffect.add(channel);
        channelsPhysicallyLocalizedOnce.add(channel);
    }

    @Override
    public void stopEffect(Product product, boolean physicalEffect) throws LocalizationException {
        stopPhysicalEffectOfProduct(product);
        refreshLocalizationMode();
    }

    @Override
    public void stopEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
        // remove returns false when the channel was absent; unlike the TP variant this only logs a
        // warning, and the filters are refreshed either way.
        boolean physicalEffectListContainsChannel = channelsWithPhysicalEffect.remove(channel);
        if (!physicalEffectListContainsChannel) {
            LOGGER.warn("Channel {} has no more physical effect", channel.getId());
        }
        refreshLocalizationMode();
    }

    @Override
    public void stopEffect(boolean physicalEffect) throws LocalizationException {
        stopPhysicalEffectOnAllChannels();
        refreshLocalizationMode();
    }

    @Override
    protected void localizeChannel(Channel channelToLocalize) {

        IndividualAddress productIndividualAddress = channelToLocalize.getProductIndividualAddress();

        // Channel indexes start at 1, so getData receives a zero-based value, e.g. channel 3 gives
        // 2.
        Integer index = channelToLocalize.getIndex() - 1;

        try {
            // startAndLockFilters is paired with unlockAndStopFilters in the finally block, so the
            // lock is released even when the property write throws.
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            knxCommunicator.propertyWriteWithoutResponse(productIndividualAddress, 1, 251, 1, 1, getData(index));
        }
        catch (AbstractKnxException e) {
            logger.error(
                            "Error occurs when doing the physical effect to the channel " + index + " of product "
                                            + productIndividualAddress.getAddress(), e);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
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
        // raw values 201..232 map to channels 1..32
        int rawIndex = new BigInteger(new byte[] {0, dataLong[1]}).intValue();
        // Prefixing a zero byte makes BigInteger read dataLong[1] as unsigned, 0 to 255. For
        // example 205 gives 205 - 201 + 1 = 5, any value outside the range gives -1, and the array
        // must hold at least two bytes.
        if (rawIndex >= 201 && rawIndex <= 232) {
            return rawIndex - 201 + 1;
        }
        return -1;
    }

    @Override
    protected boolean filterFrame(L_Data_cEMI frame) {
        boolean filter = false;
        int source = frame.getSource();
        // Accepts a frame only when its source lies within the inclusive RF bounds; the
        // destination is not checked.
        filter =
                        source >= IndividualAddressConstants.LOWER_BOUND_RF.intValue()
                                        && source <= IndividualAddressConstants.UPPER_BOUND_RF.intValue();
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
        // event.topics and event.filter are the standard OSGi Event Admin keys; only frame events
        // whose apci property matches the filter are delivered.
        String[] topics = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"};
        dict.put("event.topics", topics);
        String eventFilter = "(apci=983)";
        dict.put("event.filter", eventFilter);
        return dict;
    }

    protected void stopPhysicalEffectOnAllChannels() {
        // Only channelsWithPhysicalEffect is emptied; channelsPhysicallyLocalizedOnce keeps its
        // entries.
        channelsWithPhysicalEffect.clear();
    }

    // Binding methods

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        // The field is cleared only when the unbound instance is the current one, so a late unbind
        // of a replaced service leaves its successor bound.
        if (couplerService == service) {
            couplerService = null;
        }
    }

    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
        this.couplerFiltersControllerService = couplerFiltersControllerService;
    }

    protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
        // Same identity check as unbindCouplerService.
        if (couplerFiltersControllerService == service) {
            couplerFiltersControllerService = null;
        }
    }
}
