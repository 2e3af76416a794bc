/*
 * Matches a group link whose own id is in a list copied at construction. An empty list matches
 * nothing.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;

import java.util.ArrayList;
import java.util.List;

public class GroupLinkIdPredicate implements Predicate<GroupLink>{

	private List<Long> ids;

	public GroupLinkIdPredicate(List<Long> ids) {
		this.ids = new ArrayList<Long>(ids);
	}

	@Override
	public boolean apply(GroupLink input) {
		return ids.contains(input.getId());
	}
}
