/*
 * Matches a link whose state equals the given link state.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.link.Link;

public class LinkStatePredicate implements Predicate<Link>{
    private LinkState linkState;
    public LinkStatePredicate(LinkState linkState){
        this.linkState=linkState;
    }
    @Override
    public boolean apply(Link link) {
    		// A null state matches no link. The equals call is made on the stored state, so a link
    		// with a null state gives false.
    		if(linkState==null){
    			return false;
    		}
        return linkState.equals(link.getState());
    }

}
