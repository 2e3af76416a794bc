/*
 * Matches a group link when any id from a given list is one of its input or output channel ids.
 * The list is copied at construction, so later changes to the caller's list have no effect.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupLinkChannelIdPredicate implements Predicate<GroupLink>{
	private List<Long> ids;

	public GroupLinkChannelIdPredicate(List<Long> ids) {
		this.ids = new ArrayList<Long>(ids);
	}

	@Override
	public boolean apply(GroupLink groupLink) {
		// The input and output ids are merged into one set so that each candidate id needs only
		// one lookup. A channel present on both sides counts once.
		Set<Long> inputOutputChannelIds = new HashSet<Long>();
		inputOutputChannelIds.addAll(groupLink.getInputChannelIds());
		inputOutputChannelIds.addAll(groupLink.getOutputChannelIds());
		for (Long channelIdToTest : ids) {
			if(inputOutputChannelIds.contains(channelIdToTest)){
				return true;
			}
		}
		return false;
	}
}
