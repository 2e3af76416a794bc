/*
 * Matches a group link when at least one of its links holds the given id among the values of its
 * all-datapoints map. A group link with no links gives false.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;

public class GroupLinkDatapointIdPredicate implements Predicate<GroupLink>{
	private Long id;

	public GroupLinkDatapointIdPredicate(Long id) {
		this.id = id;
	}

	@Override
	public boolean apply(GroupLink groupLink) {
		for(Link link:groupLink.getLinks()){
			if(link.getAllDatapoints().containsValue(id)){
				return true;
			}
		}
		return false;
	}

}
