/*
 * Declares one frame-sending operation that takes either a single channel or a list of channels.
 */
package com.welvera.easy.services.parameter;

import com.welvera.easy.channel.Channel;

import java.util.List;

public interface InitParameterFramesService {
    void sendFrames(final Channel channel);

    void sendFrames(final List<Channel> channels);
}
