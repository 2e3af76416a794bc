/*
 * Matches a group link that contains a link with the given id.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;

import java.util.Collection;

public class GroupLinkLinkIdPredicate implements Predicate<GroupLink>{

	private Long linkId;

	public GroupLinkLinkIdPredicate(Long linkId) {
		this.linkId = linkId;
	}

	@Override
	public boolean apply(GroupLink groupLink) {
		Collection<Link> links = groupLink.getLinks();
		for (Link link : links) {
			// equals is called on each link's id, so a null stored id gives false here rather than
			// an exception.
			if(link.getId().equals(linkId)){
				return true;
			}
		}
		return false;
	}

}
