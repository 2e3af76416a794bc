package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;

public class GroupLinkTransmitterIdPredicate implements Predicate<GroupLink>{
	private Long transmitterId;
	public GroupLinkTransmitterIdPredicate(Long transmitterId) {
		this.transmitterId = transmitterId;
	}

	@Override
	public boolean apply(GroupLink input) {
	    // Only input channel ids count as transmitters here; a match on an output channel id
	    // returns false.
	    if(input.getInputChannelIds().contains(transmitterId)){
	        return true;
	    }
	    //TODO if we request transmitter 1, should we return output channels too?
		return false;
	}
}
