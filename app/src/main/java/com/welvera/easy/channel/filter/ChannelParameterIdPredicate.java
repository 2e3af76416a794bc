/*
 * Accepts a channel when any of its functional blocks has one of the given ids among its parameter
 * map keys; the loops stop at the first hit, and an empty id list rejects every channel.
 */
package com.welvera.easy.channel.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.MappableChannel;

import java.util.List;

public class ChannelParameterIdPredicate<T extends MappableChannel> implements Predicate<T> {

	private List<Long> ids;

	public ChannelParameterIdPredicate(List<Long> ids) {
		this.ids = ids;
	}

	@Override
	public boolean apply(T input) {
		for (Long id : ids) {
			for (FunctionalBlock bloc : input.getFunctionalBlocks()) {
				if (bloc.getMapParameters().keySet().contains(id))
					return true;
			}
		}
		return false;
	}

}
