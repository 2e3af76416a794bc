/*
 * Matches a link whose input channel-to-datapoint map holds the given id among its values. Output
 * channels are never checked.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.Link;

public class LinkInputChannelDatapointPredicate implements Predicate<Link>{
	private Long inputChannelDatapointId;

	public LinkInputChannelDatapointPredicate(Long id) {
		inputChannelDatapointId = id;
	}

	@Override
	public boolean apply(Link link) {
		if (link.getInputsChannelDatapoint().values().contains(
				inputChannelDatapointId)) {
			return true;
		}
		return false;
	}
}
