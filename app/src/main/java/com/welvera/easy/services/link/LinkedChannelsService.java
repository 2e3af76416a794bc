/*
 * Given a channel id, returns a set of channel ids.
 */
package com.welvera.easy.services.link;

import java.util.Set;

public interface LinkedChannelsService {

    Set<Long> getChannels(Long channelId);
}
