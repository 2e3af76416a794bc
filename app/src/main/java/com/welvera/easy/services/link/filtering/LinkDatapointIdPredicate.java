/*
 * Matches a link whose input or output channel-to-datapoint map holds the given datapoint id as a
 * value. A null link gives false.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.Link;

public class LinkDatapointIdPredicate implements Predicate<Link>{
	private Long datapointId;

	public LinkDatapointIdPredicate(Long id) {
		datapointId = id;
	}

	@Override
	public boolean apply(Link link) {
		if(link==null){
			return false;
		}
		if(link.getInputsChannelDatapoint().values().contains(datapointId)){
			return true;
		}
		if(link.getOutputsChannelDatapoint().values().contains(datapointId)){
			return true;
		}
		return false;
	}

}
