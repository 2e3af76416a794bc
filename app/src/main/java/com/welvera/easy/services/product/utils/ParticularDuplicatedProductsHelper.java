/*
 * Handles products whose catalog reference is one of two fixed values, called particular here.
 * ignoreChannelsIfDuplicateProducts marks every such product as not duplicable. When the
 * installation holds more than one of them, it also strips the channels of those that have no
 * group-address datapoint. checkIfNotIgnoreChannels tells a caller whether a product's channels
 * should be kept. Both paths use isParticularProduct for the reference match and the channel DAO,
 * which the component runtime injects through the bind and unbind methods.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(ParticularDuplicatedProductsHelper.class)
public class ParticularDuplicatedProductsHelper {
	private String[] productCatalogReferences = { "000920BB1000", "0009E0CF1000" };

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Reference
	private ChannelDAO channelDao;

	/**
	 * Collecting into a HashSet first means the size test counts distinct particular products.
	 * With only one, just its canDuplicate flag changes.
	 */
	public void ignoreChannelsIfDuplicateProducts(Collection<Product> products) {
		Collection<Product> particularsProducts = extractParticularProductFromInstallation(products);
		for (Product product : particularsProducts) {
			product.setCanDuplicate(false);
			if(particularsProducts.size() > 1) {
				ignoreChannelsIfDuplicateProducts(product);
			}
		}
	}
	
	private void ignoreChannelsIfDuplicateProducts(Product product) {
			try {
			int count = 0;
			ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
			Map<String, Object> filterProduct = channelFilterBuilder.withProductIds(Arrays.asList(product.getId())).build();
			List<Channel> channels;
				channels = channelDao.getChannels(filterProduct);
			
			// Counts channels up to the first one whose first functional block has a datapoint
			// with a group address. count equals the list size only when no such channel exists.
			// For example, 3 channels with none addressed gives 3 == 3, so all of them are removed
			// and the product is marked as not replaceable. An empty list also passes, as 0 == 0.
			for(Channel channel : channels) {
				if(!channel.getFunctionalBlocks().isEmpty() && channel.getFunctionalBlocks().iterator().next().containsDatapointWithGroupAddress()) {
					break;
				}
				++count;
			}
			
			if(count == channels.size()) {
				channelDao.removeChannels(channels, true);
				product.setCanBeReplaced(false);
			}
			} catch (ChannelException e) {
				logger.error("error occurs when getting channels",e);
			}
	}
	
	private Collection<Product> extractParticularProductFromInstallation(Collection<Product> products) {
		Collection<Product> particularProducts = new HashSet<Product>();
		for (Product p : products) {
			if (isParticularProduct(p)) {
				particularProducts.add(p);
			}
		}
		return particularProducts;
	}

	/**
	 * Returns true for any product that is not particular. For a particular product it returns
	 * true only when no particular product in existingProducts already has channels.
	 */
	public boolean checkIfNotIgnoreChannels(Product product, Collection<Product> existingProducts) {
		boolean notIgnore = false;
		if (!isParticularProduct(product)) {
			notIgnore = true;
		} else {
			if (!configuredWeatherStationExistInInstallation(existingProducts)) {
				notIgnore = true;
			}
		}
		return notIgnore;
	}

	private boolean configuredWeatherStationExistInInstallation(Collection<Product> products) {
		for (Product product : products) {
			Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
			List<Channel> channels = channelDao.getChannels(filter);
			if (isParticularProduct(product) && !CollectionUtils.isNullOrEmpty(channels)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param product
	 *            the product to check
	 * @return true when the product catalog reference is one of the particular references. false otherwise
	 */
	public boolean isParticularProduct(Product product) {
		if (product.getProductCatalogReference() != null) {
			if (Arrays.asList(productCatalogReferences).contains(product.getProductCatalogReference())) {
				return true;
			}
		}
		return false;
	}
	
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}
}
