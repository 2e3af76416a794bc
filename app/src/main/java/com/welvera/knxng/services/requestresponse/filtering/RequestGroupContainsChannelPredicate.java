/*
 * Matches requests whose group names a channel id equal to the one given at construction.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

public class RequestGroupContainsChannelPredicate implements Predicate<Request> {

    private Long channelId;

    public RequestGroupContainsChannelPredicate(Long channelId) {
        this.channelId = channelId;
    }

    @Override
    public boolean apply(Request input) {
        if (input == null)
            return false;
        // The channel id comes back as text, or null when the group holds none. The text is parsed
        // as a decimal long, so "42" matches 42L, and a null channelId never matches.
        String strChannelId = EasyGroupFormatter.getIdOf(input.getGroup(), "channel");
        return strChannelId != null && Long.valueOf(strChannelId).equals(channelId);
    }
}
