/*
 * Adds to a channel its localization-mode and activation data points and one group address picked
 * from each.
 */
package com.welvera.easy.channel;

import com.welvera.easy.address.GroupAddress;

public interface LocalizationChannel extends Channel {

	DataPoint getLocalizationModeDatapoint();

	DataPoint getChannelActivationDatapoint();

	GroupAddress getIndividualGroupAddress();

	GroupAddress getLocalizationModePersoGroupAddress();
}
