/*
 * Collects optional channel query criteria through chained with... calls and turns them into a
 * key-to-value map in build. List criteria accumulate across calls and ignore a null list, single
 * values overwrite the earlier one, and the Boolean flags start as null. build reads the current
 * state without clearing it, so one builder can produce several maps, each reflecting all calls
 * made so far.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.filtering.AbstractFilterBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the filter map used to query channels.
 */
public class ChannelFilterBuilder extends AbstractFilterBuilder {
    /**
     * Each list criterion only grows: repeated calls append in order and keep duplicates, so
     * passing [1,2] and then [2,3] gives [1,2,2,3].
     */
    private final List<Long> channelIds = new ArrayList<Long>();
    private final List<Long> productIds = new ArrayList<Long>();
    private final List<Long> channelParameterIds = new ArrayList<Long>();
    /**
     * Unlike the lists, a later withIndividualAddress call replaces this value, and passing null
     * clears it.
     */
    private Integer individualAddress;
    private final List<String> locations = new ArrayList<String>();
    private final List<String> references = new ArrayList<String>();
    private Class<?> instanceChannel;
    /**
     * Boxed so that null can mean the flag was never set; the setters take a primitive, so after a
     * call this is true or false and cannot become null again.
     */
    private Boolean isDevice = null;
    private Boolean isInput = null;
    private final List<Integer> indexes = new ArrayList<Integer>();
    private ProductProfile productProfile;
    private Boolean isGenericChannel = null;
    private Boolean isInputOrOutputOrDevice = null;
    /**
     * Set through a Boolean, but null is ignored, so a call with null keeps any earlier value
     * rather than clearing it.
     */
    private Boolean linkableChannel = null;

    /**
     * Adds the channelIds filter.
     *
     * @param channelIds the channelIds
     * @return the filter builder
     */
    public ChannelFilterBuilder withChannelIds(final List<Long> channelIds) {

        // A null list is skipped rather than stored, so the field stays a non-null list for build.
        if (channelIds == null) {
            return this;
        }
        this.channelIds.addAll(channelIds);
        return this;
    }

    /**
     * Adds the productIds filter.
     *
     * @param productIds the productIds
     * @return the filter builder
     */
    public ChannelFilterBuilder withProductIds(final List<Long> productIds) {

        if (productIds == null) {
            return this;
        }
        this.productIds.addAll(productIds);
        return this;
    }

    /**
     * Adds the channelParameterIds filter.
     *
     * @param channelParameterIds the channelParameterIds
     * @return the filter builder
     */
    public ChannelFilterBuilder withChannelParameterIds(final List<Long> channelParameterIds) {

        if (channelParameterIds == null) {
            return this;
        }
        this.channelParameterIds.addAll(channelParameterIds);
        return this;
    }

    /**
     * Adds the individualAddress filter.
     *
     * @param individualAddress the individualAddress
     * @return the filter builder
     */
    public ChannelFilterBuilder withIndividualAddress(final Integer individualAddress) {

        this.individualAddress = individualAddress;
        return this;
    }

    /**
     * Adds the locations filter.
     *
     * @param locations the locations
     * @return the filter builder
     */
    public ChannelFilterBuilder withLocations(final List<String> locations) {

        if (locations == null) {
            return this;
        }
        this.locations.addAll(locations);
        return this;
    }

    /**
     * Adds the references filter.
     *
     * @param references the references
     * @return the filter builder
     */
    public ChannelFilterBuilder withReferences(final List<String> references) {

        if (references == null) {
            return this;
        }
        this.references.addAll(references);
        return this;
    }

    /**
     * Stores the class under the channelInstance key in build; a second call replaces the first.
     */
    public ChannelFilterBuilder withoutInstanceChannel(final Class<?> instance) {
        this.instanceChannel = instance;
        return this;
    }

    /**
     * Adds the isDevice filter.
     *
     * @param isDevice the isDevice
     * @return the filter builder
     */
    public ChannelFilterBuilder withIsDevice(final boolean isDevice) {

        this.isDevice = isDevice;
        return this;
    }

    /**
     * Adds the indexes filter.
     *
     * @param indexes the indexes
     * @return the filter builder
     */
    public ChannelFilterBuilder withIndexes(final List<Integer> indexes) {

        if (indexes == null) {
            return this;
        }
        this.indexes.addAll(indexes);
        return this;
    }

    public ChannelFilterBuilder withLinkableChannel(final Boolean linkableChannel) {

        if (linkableChannel == null) {
            return this;
        }
        this.linkableChannel = linkableChannel;
        return this;
    }

    /**
     * Null is stored as given, which clears a profile set earlier.
     */
    public ChannelFilterBuilder withProductProfile(final ProductProfile productProfile) {
        this.productProfile = productProfile;
        return this;
    }

    public ChannelFilterBuilder withIsGenericChannel(final boolean isGenericChannel) {

        this.isGenericChannel = isGenericChannel;
        return this;
    }

    public ChannelFilterBuilder withIsInputOrOutputOrDeviceChannel(final boolean isInputOrOutputOrDevice) {

        this.isInputOrOutputOrDevice = isInputOrOutputOrDevice;
        return this;
    }

    /**
     * Creates a new HashMap on each call and hands every criterion to the base-class helpers under
     * its key, in the order below, leaving the builder's fields unchanged.
     */
    @Override
    public Map<String, Object> build() {
        final Map<String, Object> filter = new HashMap<String, Object>();

        // Each key string is the name a criterion is published under in the map, so renaming one
        // changes what a consumer of the map finds.
        addCollectionToFilter(filter, "channel.id", this.channelIds);
        addCollectionToFilter(filter, "product.id", this.productIds);
        addCollectionToFilter(filter, "channel.parameters.id", this.channelParameterIds);
        addElementToFilter(filter, "channelProductIndividualAddressFilter", this.individualAddress);
        addCollectionToFilter(filter, "Location", this.locations);
        addCollectionToFilter(filter, "channelCatalogReference", this.references);
        addElementToFilter(filter, "channelInstance", this.instanceChannel);
        addElementToFilter(filter, "isDevice", this.isDevice);
        addElementToFilter(filter, "linkableChannel", this.linkableChannel);
        addElementToFilter(filter, "IsInput", this.isInput);
        addCollectionToFilter(filter, "Index", this.indexes);
        addElementToFilter(filter, "product.profile", this.productProfile);
        addElementToFilter(filter, "isGenericChannel", this.isGenericChannel);
        addElementToFilter(filter, "isInputOrOutputOrDevice", this.isInputOrOutputOrDevice);


        return filter;
    }
}
