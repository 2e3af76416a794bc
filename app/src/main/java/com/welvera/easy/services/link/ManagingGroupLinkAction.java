/*
 * A Runnable task that also exposes the GroupLink it acts on.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.link.GroupLink;

public interface ManagingGroupLinkAction extends Runnable {
    
    GroupLink getGroupLink();

}
