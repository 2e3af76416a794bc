package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.common.ProductProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Predicate that filters {@link ProductCatalog} objects as a function of the compatibility
 * of their channels with input channels information of a product reference whose channel
 * information is given in input.
 * This input is a map of product references to byte arrays, each one representing the channel
 * information for a given product reference.
 *
 */
public class ProductCatalogByIdPredicate implements Predicate<ProductCatalog> {

    /**
     * Held as passed in, not copied, so later changes to the caller's map change what this
     * predicate accepts.
     */
    private final Map<String, byte[]> products;

    /**
     * {@link com.welvera.easy.services.catalog.ProductCatalog} predicate by product reference.
     * The reference to use for product id could be either the whole product reference
     * (12 chars) or a shorter reference whose first 8 chars are used for SEC products.
     *
     * @param productsWithChannelInfo Union of a product id and its channel information as byte array.
     * @see ProductCatalog#getId()
     */
    public ProductCatalogByIdPredicate(Map<String, byte[]> productsWithChannelInfo) {
        products = productsWithChannelInfo;
    }

    @Override
    public boolean apply(final ProductCatalog input) {
        // An empty map accepts nothing, and the loop stops at the first matching entry.
        boolean productIsCompatible = false;
        Iterator<Map.Entry<String, byte[]>> productIdIterator = products.entrySet().iterator();
        while (productIdIterator.hasNext() && !productIsCompatible) {
            Map.Entry<String, byte[]> productRefChannelInfo = productIdIterator.next();
            String productId = productRefChannelInfo.getKey();
            // A 12-char reference must equal the catalog id exactly, and its channel bytes are
            // ignored.
            if (productId.length() == 12) {
                productIsCompatible = productId.equals(input.getId());
            } else {
                // Other keys need at least 8 chars. SEC products match on those 8 chars; other
                // products need the whole key as an id prefix.
                String shortId = productId.substring(0, 8);
                boolean isSec = ProductProfile.SEC.equals(input.getProfile());
                productIsCompatible = input.getId().startsWith(isSec ? shortId : productId);
                // An id ending in "00" matches on the prefix alone; any other id must also match
                // the channel bytes.
                if (productIsCompatible && !input.getId().endsWith("00")) {
                    productIsCompatible =
                            areSameChannels(input, productRefChannelInfo.getValue());
                }
            }
        }
        return productIsCompatible;
    }

    private boolean areSameChannels(final ProductCatalog input, final byte[] channelInfo) {
        boolean same = true;
        List<ChannelOfProduct> channelsOfProduct = input.getChannels().getChannel();
        // Sorts the catalog's own list in place by ascending index, so channels are walked in
        // block order.
        Collections.sort(channelsOfProduct, new Comparator<ChannelOfProduct>() {
            @Override
            public int compare(ChannelOfProduct o1, ChannelOfProduct o2) {
                return o1.getIndex() - o2.getIndex();
            }
        });
        int channelInfoIndex = 0;
        int nbChannelsOfCurrentType = 0;
        int numberOfInstance = 0;
        Iterator<ChannelOfProduct> it = channelsOfProduct.iterator();
        ChannelOfProduct channelProduct = (it.hasNext() ? it.next() : null);
        while (channelProduct != null && channelProduct.getIndex() <= 32 && same) {
            // A ref shorter than 4 bytes is zero-padded here.
            byte[] channelCode = Arrays.copyOfRange(channelProduct.getChannelref(), 2, 4);
            if (channelCode != null) {
                // The top 3 bits of a block's first byte give the instance count minus one (1 to
                // 8). The low 5 bits plus the second byte give the type code. For example, 0x42
                // 0x10 means 3 channels of code {0x02, 0x10}.
                numberOfInstance = (channelInfo[channelInfoIndex] >>> 5 & 0x07) + 1;
                if (Arrays.equals(channelCode, new byte[]{(byte) (channelInfo[channelInfoIndex] & 0x1f), channelInfo[channelInfoIndex + 1]})) {
                    nbChannelsOfCurrentType++;
                } else {
                    same = false;
                }
                if (nbChannelsOfCurrentType > numberOfInstance) {
//    have more instance of this type of channel on the "configuration mode" product than on the given product
                    same = false;
                } else if (nbChannelsOfCurrentType == numberOfInstance) {
//    we can jump over next instances channel of current type
                    channelInfoIndex += 2;
                    // Blocks sit only at offsets 0, 2, 4 and 6, so channelInfo needs 8 bytes once
                    // offset 6 is reached.
                    if (!isMoreReadableData(channelInfo, channelInfoIndex)) {
//      nothing to read (two padding 0 could remain at the end of readable data blocks)
                        break;
                    }
                    nbChannelsOfCurrentType = 0;
                }
            } else {
                same = false;
            }
            channelProduct = (it.hasNext() ? it.next() : null);
        }
        if (numberOfInstance != nbChannelsOfCurrentType) {
//      number of instance of this channel is not right on the given registration
            same = false;
        }
        if (isMoreReadableData(channelInfo, channelInfoIndex)) {
//      some remaining channels remained on given registration
            same = false;
        }
        return same;
    }

    /**
     * False past offset 6 or at a {0, 0} pair.
     */
    private boolean isMoreReadableData(byte[] channelInfo, int channelInfoIndex) {
        return (channelInfoIndex <= 6
                && !Arrays.equals(new byte[]{0, 0},
                new byte[]{channelInfo[channelInfoIndex], channelInfo[channelInfoIndex + 1]}));
    }

}
