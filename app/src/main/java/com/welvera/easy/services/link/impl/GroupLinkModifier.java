package com.welvera.easy.services.link.impl;

import com.welvera.easy.link.GroupLink;

import java.util.HashSet;
import java.util.Set;

public class GroupLinkModifier {
	private Set<Long> addedOutputChannelIds;
	private Set<Long> removedOutputChannelIds;
	private GroupLink groupLink;

	public GroupLinkModifier(GroupLink groupLink) {
		this.groupLink = groupLink;
		addedOutputChannelIds = new HashSet<>();
		removedOutputChannelIds = new HashSet<>();
	}


	public Set<Long> getAddedOutputChannelIds() {
		return addedOutputChannelIds;
	}

	public Set<Long> getRemovedOutputChannelIds() {
		return removedOutputChannelIds;
	}

	/**
	 * returns the grouplink after applying modifications to the outputs(if any)
	 */
	public GroupLink applyModifications(){
		// Ids found in both sets cancel out; the other removed ids are taken from the link's
		// outputs and the other added ids put in. Example: removed {1,2,3} and added {3,4} removes
		// 1 and 2, adds 4 and leaves 3 as it was. Both sets and the link's output ids are mutated
		// in place.
		Set<Long> commonOutputChannelIds = new HashSet<>(removedOutputChannelIds);
		commonOutputChannelIds.retainAll(addedOutputChannelIds);
		removedOutputChannelIds.removeAll(commonOutputChannelIds);
		addedOutputChannelIds.removeAll(commonOutputChannelIds);
		groupLink.getOutputChannelIds().removeAll(removedOutputChannelIds);
		groupLink.getOutputChannelIds().addAll(addedOutputChannelIds);
		return groupLink;
	}
}
