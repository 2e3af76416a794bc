package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;

/**
 * This class returns true if a {@link GroupLink} contains a link with the given input group address
 * and an input/output channel with the given datapoint
 */
public class GroupLinkByInputDPAndGAPredicate implements Predicate<GroupLink>{
    private GroupAddress groupAddress;
    private long datapointId;
    public GroupLinkByInputDPAndGAPredicate(long datapointId, GroupAddress groupAddress) {
        this.groupAddress = groupAddress;
        this.datapointId = datapointId;
    }
	@Override
	public boolean apply(GroupLink input) {
		// Matches as soon as one link has this input group address and the datapoint among its
		// input or output channel values; a group link without links never matches.
		for(Link link: input.getLinks()){
			if(link.getInputGroupAddress().equals(groupAddress) &&
			  (link.getInputsChannelDatapoint().containsValue(datapointId) ||
			 	link.getOutputsChannelDatapoint().containsValue(datapointId))){
				return true;
			}
		}
		return false;
	}
}
