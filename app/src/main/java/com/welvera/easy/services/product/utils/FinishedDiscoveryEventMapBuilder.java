/*
 * Builds a map of string id lists that describes the result of a product discovery: one set of
 * lists for all products and one for the newly found ones. The constructor takes the channel DAO,
 * and the two with-methods store the product collections. build passes each collection through
 * getIds, which queries the channels of every product and sorts their ids into input and output
 * lists. Either with-method may be skipped, because a null collection yields empty lists, so build
 * always returns all six keys.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishedDiscoveryEventMapBuilder {
	private Collection<Product> allProducts;
	private Collection<Product> newProducts;
	private ChannelDAO channelDAO;

	public FinishedDiscoveryEventMapBuilder(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	public FinishedDiscoveryEventMapBuilder withAllProducts(Collection<Product> products) {
		allProducts = products;
		return this;
	}

	public FinishedDiscoveryEventMapBuilder withNewProducts(Collection<Product> products) {
		newProducts = products;
		return this;
	}

	/**
	 * Each call creates fresh Ids objects, so maps from repeated calls share no lists.
	 */
	public Map<String, List<String>> build() {
		Map<String, List<String>> eventMap = new HashMap<>();

		Ids allIds = getIds(allProducts);
		eventMap.put("allProductIds", allIds.getProductIds());
		eventMap.put("allInputIds", allIds.getInputIds());
		eventMap.put("allOutputIds", allIds.getOutputIds());

		Ids newIds = getIds(newProducts);
		eventMap.put("newProductIds", newIds.getProductIds());
		eventMap.put("newInputIds", newIds.getInputIds());
		eventMap.put("newOutputIds", newIds.getOutputIds());

		return eventMap;
	}

	private Ids getIds(Collection<Product> products) {
		Ids ids = new Ids();
		if (!CollectionUtils.isNullOrEmpty(products)) {
			for (Product product : products) {
				ids.addProductId(product.getId());

				// There is one DAO query per product, filtered to that product's id. The flags are
				// Boolean, so a null flag counts as false. Localization channels are left out of
				// both lists, and a channel that is both input and output appears in both.
				Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(
						Arrays.asList(product.getId())).build();
				List<Channel> channels = channelDAO.getChannels(filter);
				for (Channel channel : channels) {
					if (Boolean.TRUE.equals(channel.isInput()) && !(channel instanceof LocalizationChannel)) {
						ids.addInputId(channel.getId());
					}
					if (Boolean.TRUE.equals(channel.isOutput()) && !(channel instanceof LocalizationChannel)) {
						ids.addOutputId(channel.getId());
					}
				}

			}
		}
		return ids;
	}

	private class Ids {
		private List<String> productIds = new ArrayList<String>();
		private List<String> inputIds = new ArrayList<String>();
		private List<String> outputIds = new ArrayList<String>();

		public Ids() {
		}

		public void addOutputId(Long outputId) {
			outputIds.add(String.valueOf(outputId));
		}

		public void addInputId(Long inputId) {
			inputIds.add(String.valueOf(inputId));
		}

		public void addProductId(long productId) {
			productIds.add(String.valueOf(productId));
		}

		public List<String> getProductIds() {
			return productIds;
		}

		public List<String> getInputIds() {
			return inputIds;
		}

		public List<String> getOutputIds() {
			return outputIds;
		}

	}
}
