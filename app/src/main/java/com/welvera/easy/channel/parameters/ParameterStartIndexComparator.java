package com.welvera.easy.channel.parameters;

import com.welvera.easy.channel.Parameter;

import java.util.Comparator;

/**
 * The Class ParameterStartIndexComparator.
 * 
 */
public class ParameterStartIndexComparator implements Comparator<Parameter> {

	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object).
	 */
	@Override
	public int compare(final Parameter o1, final Parameter o2) {
		// Parameters without a start index sort first. Two without one compare equal, whatever
		// their bit offsets.
		if ((o1.getStartIndex() != null) && (o2.getStartIndex() != null)) {
			int result = o1.getStartIndex().compareTo(o2.getStartIndex());
			if (result == 0) {
				// Equal start indexes fall back to bit offset order, e.g. (2, bit 4) before (2,
				// bit 7).
				result = o1.getBitOffset().compareTo(o2.getBitOffset());
			}
			return result;
		} else {
			return compareNullity(o1.getStartIndex(), o2.getStartIndex());
		}
	}

	/**
	 * Compare given objects regarding their nullity.
	 * 
	 * @param o1
	 *            the o1
	 * @param o2
	 *            the o2
	 * @return -1 if o1 is null and o2 is not null , 1 if o1 is not null and o2 is null, 0 if o1 and o2 are both null or
	 *         both not null
	 */
	private int compareNullity(final Object o1, final Object o2) {
		int compare = 0;
		if ((o1 == null) && (o2 != null)) {
			compare = -1;
		} else if ((o1 != null) && (o2 == null)) {
			compare = 1;
		}
		return compare;
	}
}
