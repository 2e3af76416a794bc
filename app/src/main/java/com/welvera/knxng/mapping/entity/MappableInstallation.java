package com.welvera.knxng.mapping.entity;

import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.product.MappableProduct;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class represents installation project.
 * An installation can have many products (devices and couplers) and
 * setup can have many channels (instances of product to communicate with KNX)
 * 
 */
public class MappableInstallation {
	
	/** Projects products list. */
	private MappableProduct[] products;
	
	/** Projects channels list. */
	private MappableChannel[] channels;
	
	/** Projects links list. */
	private Collection<GroupLink> groupLinks;
	
	/** Localization copy*/
	private MappableChannel[] localizationChannels;

	/** Projects coupler configuration. */
	private CouplerConfiguration coupler;
	
	private Collection<MappableChannel> fileMissingChannels;

	/**
	 * @return the products
	 */
	public MappableProduct[] getProducts() {
		return products;
	}

	/**
	 * @param mappableProducts the product list to set
	 */
	public void setProducts(final MappableProduct[] mappableProducts) {
		// A null array is ignored and the previous products stay, so this setter cannot clear
		// them.
		if (mappableProducts != null) {
			// Only the array is copied. The product objects stay shared with the caller, but later
			// swaps of entries in the caller's array do not reach this installation.
			this.products = Arrays.copyOf(mappableProducts, mappableProducts.length);
		}
	}

	/**
	 * @return the channels
	 */
	public MappableChannel[] getChannels() {
		return channels;
	}

	/**
	 * @param channels the channel list to set
	 */
	public void setChannels(final MappableChannel[] channels) {
		// As with products, null keeps the current channels.
		if (channels != null) {
			this.channels = Arrays.copyOf(channels, channels.length);
		}
	}

	/**
	 * @return the grouplinks
	 */
	public Collection<GroupLink> getGroupLinks() {
		return groupLinks;
	}

	/**
	 * @param grouplinks the grouplinks to set
	 */
	public void setGroupLinks(final Collection<GroupLink> grouplinks) {
		// Unlike the array setters, null is stored here and clears the links. The collection is
		// kept as given, not copied.
		this.groupLinks = grouplinks;
	}

	/**
	 * @return the localizationChannels
	 */
	public MappableChannel[] getLocalizationChannels() {
		return localizationChannels;
	}

	/**
	 * @param localizationChannels the localizationChannels to set
	 */
	public void setLocalizationChannels(final MappableChannel[] localizationChannels) {
		// As with products, null keeps the current localization channels.
		if (localizationChannels != null) {
			this.localizationChannels = Arrays.copyOf(localizationChannels, localizationChannels.length);
		}
	}

	/**
	 * @return the Coupler
	 */
	public CouplerConfiguration getCoupler() {
		return coupler;
	}

	/**
	 * @param coupler the Coupler to set
	 */
	public void setCoupler(final CouplerConfiguration coupler) {
		this.coupler = coupler;
	}

	/**
	 * @return the fileMissingChannels
	 */
	public Collection<MappableChannel> getFileMissingChannels() {
		return fileMissingChannels;
	}

	/**
	 * @param fileMissingChannels the fileMissingChannels to set
	 */
	public void setFileMissingChannels(final Collection<MappableChannel> fileMissingChannels) {
		this.fileMissingChannels = fileMissingChannels;
	}

}
