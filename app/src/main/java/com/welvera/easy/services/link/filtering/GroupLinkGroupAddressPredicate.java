/*
 * Matches a group link when any of its links has an input or output group address whose string
 * form equals the given string.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;

import java.util.Collection;

public class GroupLinkGroupAddressPredicate implements Predicate<GroupLink>{
	private String groupAddress;

	public GroupLinkGroupAddressPredicate(String groupAddress) {
		this.groupAddress = groupAddress;
	}

	@Override
	public boolean apply(GroupLink groupLink) {
		Collection<Link> links = groupLink.getLinks();
		for (Link link : links) {
			// The comparison uses toString(), so the filter string must be spelled exactly as the
			// address prints itself.
			if(link.getInputGroupAddress().toString().equals(groupAddress) ||
				link.getOutputGroupAddress().toString().equals(groupAddress)){
				return true;
			}
		}
		return false;
	}

}
