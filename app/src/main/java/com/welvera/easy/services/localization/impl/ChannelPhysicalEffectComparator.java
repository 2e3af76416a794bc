package com.welvera.easy.services.localization.impl;

import com.welvera.easy.channel.Channel;

import java.util.Comparator;

/**
 * compares 2 {@link Channel} on the fact that they have the same individual
 * address (a.k.a belong to the same point-to-point DPA) and the same index
 * (which means that if they belong to the same p2p DPA, they have the same
 * localization index)
 * */
public class ChannelPhysicalEffectComparator implements Comparator<Channel> {

	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Channel o1, Channel o2) {
		// Ordered by individual address, then by index. Channels equal on both count as the same
		// element in a sorted set.
		int compare = compareIndividualAddress(o1, o2);
		if (compare == 0) {
			compare = compareIndex(o1, o2);
		}
		return compare;

	}

	private int compareIndividualAddress(Channel o1, Channel o2) {
		if ((o1.getProductIndividualAddress() == null)
				|| (o2.getProductIndividualAddress() == null)) {
			return compareNullity(o1.getProductIndividualAddress(),
					o2.getProductIndividualAddress());
		}
		return o1.getProductIndividualAddress().compareTo(
				o2.getProductIndividualAddress());
	}

	private int compareIndex(Channel o1, Channel o2) {
		if ((o1.getIndex() == null) || (o2.getIndex() == null)) {
			return compareNullity(o1.getIndex(), o2.getIndex());
		}
		return o1.getIndex().compareTo(o2.getIndex());
	}

	/**
	 * Null sorts after non-null, and two nulls compare equal. So channels that both lack an
	 * address are ordered by index alone.
	 */
	private int compareNullity(Object o1, Object o2) {

		if (o1 == null && o2 != null) {
			return 1;
		} else if (o1 != null && o2 == null) {
			return -1;
		} else {
			return 0;
		}
	}

}
