/*
 * Matches a link whose input or output group address equals the given address.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.link.Link;

public class LinkGroupAddressPredicate implements Predicate<Link>{
    private GroupAddress groupAddress;
    public LinkGroupAddressPredicate(GroupAddress groupAddress){
        this.groupAddress=groupAddress;
    }
    @Override
    public boolean apply(Link link) {
    		// A null address matches nothing. Because equals is called on the stored address, a
    		// link with null addresses gives false rather than throwing.
    		if(groupAddress==null){
    			return false;
    		}
        return groupAddress.equals(link.getInputGroupAddress()) || groupAddress.equals(link.getOutputGroupAddress());
    }

}
