/*
 * Reads the current table counters of a set of products from their stored channels. Each product
 * is queried on its own with a channel filter on its id. Every group address on every datapoint of
 * the returned channels is recorded in a ProductTablesWithCounters. Products whose lookup yields
 * null are left out of the result map rather than mapped to null, so callers can use containsKey
 * to tell whether tables exist.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.link.ProductTablesService;
import com.welvera.easy.services.link.ProductTablesWithCounters;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ProductTablesService.class)
public class ProductTablesServiceImpl implements ProductTablesService {
    @Reference
    private ChannelDAO channelDao;

    /**
     * One DAO query runs per product. The set itself must not be null, but a null element is
     * skipped because its lookup returns null.
     */
    @Override
    public Map<Product, ProductTablesWithCounters> getProductTables(Set<Product> products) {
        Map<Product, ProductTablesWithCounters> productsWithTheirTables = new HashMap<Product, ProductTablesWithCounters>();
        for (Product product : products) {
            ProductTablesWithCounters productTables = getProductTables(product);
            if (productTables != null) {
                productsWithTheirTables.put(product, productTables);
            }
        }
        return productsWithTheirTables;
    }

    /**
     * Returns null for a null product or when the DAO returns a null channel list. An empty list
     * yields an empty counters object instead.
     */
    public ProductTablesWithCounters getProductTables(Product product) {
        if (product == null) {
            return null;
        }
        // The filter holds a single-element id list, so only this product's channels are returned.
        Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
        List<Channel> channels = channelDao.getChannels(filter);

        return getProductTables(channels);
    }

    private ProductTablesWithCounters getProductTables(List<Channel> channels) {
        if (channels == null) {
            return null;
        }

        ProductTablesWithCounters productTables = new ProductTablesWithCounters();
        for (Channel channel : channels) {
            List<DataPoint> datapointList = channel.getDatapointList();
            for (DataPoint dataPoint : datapointList) {
                Collection<GroupAddress> addressSet = dataPoint.getAddressSet();
                for (GroupAddress groupAddress : addressSet) {
                    // A datapoint with several group addresses is recorded once per address, each
                    // time with the same id and the same two flags.
                    productTables.addInfos(dataPoint.getId(), groupAddress, true, false);
                }
            }
        }
        return productTables;
    }

    /**
     * Unbind clears the field only when the same instance is passed, so a newer binding survives a
     * late unbind of the old one.
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO channelDao) {
        if (this.channelDao == channelDao) {
            this.channelDao = null;
        }
    }
}
