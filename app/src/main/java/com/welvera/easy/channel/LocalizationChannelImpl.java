/*
 * Implements a localization channel by looking up its two data points by catalog id and taking
 * from each the first group address that differs from a fixed one; like DeviceChannel it has no
 * function parameter or user function id.
 */
package com.welvera.easy.channel;

import com.welvera.easy.address.GroupAddress;

import java.util.Collection;

public class LocalizationChannelImpl extends AbstractBasicChannel implements LocalizationChannel {

	private static final long serialVersionUID = 8248965603441726317L;
	private static final int DATAPOINT_LOCALIZATION_MODE_ID = 1;
	private static final int DATAPOINT_CHANNEL_ACTIVATION_ID = 2;

	public LocalizationChannelImpl(Long id) {
		super(id);
	}

	@Override
	public Parameter getFunctionParameter() {
		return null;
	}

	@Override
	public Integer getUserFunctionId() {
		return null;
	}

	@Override
	public DataPoint getLocalizationModeDatapoint() {
		return getDataPointByCatalogId(DATAPOINT_LOCALIZATION_MODE_ID);
	}

	@Override
	public DataPoint getChannelActivationDatapoint() {
		return getDataPointByCatalogId(DATAPOINT_CHANNEL_ACTIVATION_ID);
	}

	@Override
	public GroupAddress getIndividualGroupAddress() {
		DataPoint channelActivationDatapoint = getChannelActivationDatapoint();
		// Throws NullPointerException if no data point has catalog id 2; the address set has no
		// defined order, so with several non-fixed addresses which one comes back is not fixed,
		// and a set holding only the fixed address, or nothing, gives null.
		Collection<GroupAddress> addressSet = channelActivationDatapoint.getAddressSet();
		// first address other than the fixed address 49407 (0xC0FF)
		for (GroupAddress groupAddress : addressSet) {
			if (!groupAddress.equals(new GroupAddress(49407))) {
				return groupAddress;
			}
		}
		return null;
	}

	@Override
	public GroupAddress getLocalizationModePersoGroupAddress() {
		DataPoint localizationModeDatapoint = getLocalizationModeDatapoint();
		// Same search on the data point with catalog id 1.
		Collection<GroupAddress> addressSet = localizationModeDatapoint.getAddressSet();
		// first address other than the fixed address 49152 (0xC000)
		for (GroupAddress groupAddress : addressSet) {
			if (!groupAddress.equals(new GroupAddress(49152))) {
				return groupAddress;
			}
		}
		return null;
	}

}
