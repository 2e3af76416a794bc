/*
 * Declares adding, removing and reading group addresses, each driven by a LinkServiceContext.
 * Reading also takes a channel id and an index array and returns sets of group addresses keyed by
 * integer. The service also exposes a media property and a product profile.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Map;
import java.util.Set;

public interface LinkService {

	void addGroupAddress(LinkServiceContext linkServiceContext, GroupAddress groupAddress) throws GroupLinkException;

	void removeGroupAddress(LinkServiceContext linkServiceContext, GroupAddress groupAddress) throws GroupLinkException;

	Map<Integer, Set<GroupAddress>> readGroupAddresses(LinkServiceContext linkServiceContext, Long channelId, int[] indexes)
            throws GroupLinkException;

	String getMediaProperty();

    ProductProfile getProductProfileProperty();

}
