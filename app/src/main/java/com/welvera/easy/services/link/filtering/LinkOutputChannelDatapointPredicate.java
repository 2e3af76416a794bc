/*
 * Matches a link whose output channel-to-datapoint map holds the given id among its values. A
 * datapoint reachable only through an input channel gives false.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.Link;

public class LinkOutputChannelDatapointPredicate implements Predicate<Link>{
	private Long outputChannelInputDatapointId;

	public LinkOutputChannelDatapointPredicate(Long id) {
		outputChannelInputDatapointId = id;
	}

	@Override
	public boolean apply(Link link) {
	    if(link.getOutputsChannelDatapoint().values().contains(outputChannelInputDatapointId)){
	        return true;
	    }
	    return false;
	}

}
