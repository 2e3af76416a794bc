package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * This predicate will return true if any of the input or output channels are listed in the 
 * list of ids
 *
 *
 */
public class LinkChannelIdPredicate implements Predicate<Link>{
	private Collection<Long> ids;

	public LinkChannelIdPredicate(Collection<Long> ids){
		this.ids = new ArrayList<Long>(ids);
	}

	@Override
	public boolean apply(Link link) {
		Set<Long> inputOutputChannelIds = new HashSet<Long>();
		// Channel ids are the keys of both channel-to-datapoint maps; merging them lets each
		// requested id be tested with one set lookup.
		inputOutputChannelIds.addAll(link.getInputsChannelDatapoint().keySet());
		inputOutputChannelIds.addAll(link.getOutputsChannelDatapoint().keySet());
		for(Long channelIdToTest : ids){
			if(inputOutputChannelIds.contains(channelIdToTest)){
				return true;
			}
		}
		return false;
	}
}
