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
		// Only the larger set is applied, after removing ids found in both. Example: removed
		// {1,2,3} and added {3} removes 1 and 2 and keeps 3. Sets of equal size change nothing,
		// even if their contents differ. Both sets and the link's output ids are mutated in place.
		if(removedOutputChannelIds.size() > addedOutputChannelIds.size()){
			removedOutputChannelIds.removeAll(addedOutputChannelIds);
			groupLink.getOutputChannelIds().removeAll(removedOutputChannelIds);
		}else if(removedOutputChannelIds.size() < addedOutputChannelIds.size()){
			addedOutputChannelIds.removeAll(removedOutputChannelIds);
			groupLink.getOutputChannelIds().addAll(addedOutputChannelIds);
		}
		return groupLink;
	}
}
