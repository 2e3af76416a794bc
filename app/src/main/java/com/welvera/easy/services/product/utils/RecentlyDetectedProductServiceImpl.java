/*
 * Tracks newly detected products and their channel ids in two concurrent maps: product id to
 * channel ids, and channel id back to product id. add fills both maps from one channel DAO query,
 * and remove drops the product and each of its channel entries. The lookup methods answer from the
 * maps alone, without further DAO calls. The channel set is captured when the product is added, so
 * channels created for it later are not tracked. The component runtime injects the DAO through the
 * bind and unbind methods.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.product.RecentlyDetectedProductService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Store the id of the recently detected products as well as their Channel ids
 */
@Component
@Service(RecentlyDetectedProductService.class)
public class RecentlyDetectedProductServiceImpl implements RecentlyDetectedProductService {
	@Reference
	private ChannelDAO channelDao;
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so product and channel ids given to these
	 * maps must be non-null.
	 */
	private Map<Long, Collection<Long>> mapOfNewProductChannels = new ConcurrentHashMap<Long, Collection<Long>>();
	private Map<Long, Long> mapOfChannels = new ConcurrentHashMap<Long, Long>();

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#clear()
	 */
	@Override
	public void clear() {
		mapOfNewProductChannels.clear();
		mapOfChannels.clear();
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#addIfNewProduct(com.welvera.easy.product.Product)
	 */
	@Override
	public void addIfNewProduct(Product product) {
		if (product.isNew()) {
			add(product.getId());
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#remove(java.lang.Long)
	 */
	@Override
	public void remove(Long productId) {
		// Removing the product entry returns its channel ids, which are then removed from the
		// reverse map. An unknown id does nothing.
		Collection<Long> channelsId = mapOfNewProductChannels.remove(productId);
		if (!CollectionUtils.isNullOrEmpty(channelsId)) {
			for (Long channelId : channelsId) {
				if (channelId != null) {
					mapOfChannels.remove(channelId);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return mapOfNewProductChannels.isEmpty() && mapOfChannels.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#isNewProduct(java.lang.Long)
	 */
	@Override
	public boolean isNewProduct(Long productId) {
		return mapOfNewProductChannels.containsKey(productId);
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.RecentlyDetectedProductService#getNewlyDetectedProductIdByChannelId(java.lang.Long)
	 */
	@Override
	public Long getNewlyDetectedProductIdByChannelId(Long channelId) {
		return mapOfChannels.get(channelId);
	}

	protected boolean isChannelOfANewProduct(Long channelId) {
		return mapOfChannels.containsKey(channelId);
	}

	public void add(Long productId) {
		// An already tracked product keeps its original channel set. To refresh it, remove the
		// product and add it again.
		if (isNewProduct(productId)) {
			return;
		}
		Collection<Long> channelIds = getChannelIdsByProductId(productId);
		mapOfNewProductChannels.put(productId, channelIds);
		for (Long channelId : channelIds) {
			mapOfChannels.put(channelId, productId);
		}
	}

	private Collection<Long> getChannelIdsByProductId(Long productId) {
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		Map<String, Object> filterDevice = channelFilterBuilder.withProductIds(Arrays.asList(productId)).build();
		List<Channel> channels = channelDao.getChannels(filterDevice);
		// A HashSet drops duplicate channel ids. A product with no channels is still tracked with
		// an empty set, so isEmpty becomes false.
		Collection<Long> channelsId = new HashSet<Long>(channels.size());
		for (Channel c : channels) {
			channelsId.add(c.getId());
		}
		return channelsId;
	}
	
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	/**
	 * Clears the reference only if it is the instance being unbound, so a replacement DAO bound
	 * earlier is kept.
	 */
	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}

}
