/*
 * Declares one call that switches channels for a parameter toward a target object index and
 * property id, optionally writing to the bus.
 */
package com.welvera.easy.services.channel;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;

import java.math.BigDecimal;

public interface MamcSwitchService {

    boolean switchMamcChannels(Channel channel, Parameter parameter, BigDecimal objectIndexTarget, BigDecimal propertyIdTarget, boolean writeOnBus) throws ChannelException;
}
