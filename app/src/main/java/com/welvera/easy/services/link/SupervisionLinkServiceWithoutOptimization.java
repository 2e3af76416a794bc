/*
 * Declares one operation that adds supervision addresses to a given channel.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.channel.Channel;

public interface SupervisionLinkServiceWithoutOptimization {
    
    void addSupervisionAddresses(Channel channel);
}
