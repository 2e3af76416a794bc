/*
 * Declares reads and writes of labels on a device reached by its individual address: channel
 * labels keyed by property id, and product labels keyed by locale and index. Channel calls throw
 * ChannelException, and product calls throw ProductException.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.PropertyId;
import com.welvera.easy.product.exception.ProductException;

import java.util.Map;

public interface LabelService {

    /**
     * Takes one map entry, so a map of labels is written one entry per call.
     */
    void writeLabel(IndividualAddress individualAddress, Channel channel, Map.Entry<java.lang.String, java.lang.Object> ent) throws ChannelException;

    /**
     * Read channel labels for a given property index
     */
    String readLabel(IndividualAddress individualAddress, Channel channel, PropertyId propertyId) throws ChannelException;

    void writeProductLabel(IndividualAddress individualAddress, String label, String locale, int index) throws ProductException;

    /**
     * Read a product label for the given locale and index
     */
    String readProductLabel(IndividualAddress individualAddress, String locale, int index) throws ProductException;
}
