/*
 * Accepts a channel when its non-device status equals the requested linkable flag, or when it has
 * data points, in which case it passes whatever flag was given.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

public class ChannelLinkablePredicate<T extends MappableChannel> implements Predicate<T> {

	private boolean isLinkableChannel;

	public ChannelLinkablePredicate( boolean isLinkableChannel ) {
		this.isLinkableChannel = isLinkableChannel;
	}

	@Override
	public boolean apply(T input) {
		return (isLinkableChannel == !input.isDevice()) || !CollectionUtils.isNullOrEmpty( ((Channel)input).getDatapointList());
	}

}
