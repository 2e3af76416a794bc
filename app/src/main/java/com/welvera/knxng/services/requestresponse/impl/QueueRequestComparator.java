package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.Comparator;

/**
 * {@link Request} Comparator (based on priority, product group, priority group and date) 
 *
 */
public class QueueRequestComparator implements Comparator<Request> {

	@Override
	public int compare(Request o1, Request o2) {
		// Keys apply in order: priority, product id, priority group, creation date. Each later key
		// only breaks ties of the earlier ones. Smaller values sort first.
		int compare = comparePriority(o1, o2);
		if (compare == 0) {
			compare = compareGroup(o1, o2);
		}
		if (compare == 0) {
			compare = comparePriorityGroup(o1, o2);
		}
		if (compare == 0) {
			compare = compareCreationDate(o1, o2);
		}
		return compare;
	}

	/**
	 * Compares priority between request1 and request2.
	 * @param o1 request 1
	 * @param o2 request 2
	 * @return 0 if priorities are equals, 1 if request 1 is less priority than request 2, -1 otherwise.
	 */
	private int comparePriority(Request o1, Request o2) {
		if (o1.getPriority() != null && o2.getPriority() != null) {
			return o1.getPriority().compareTo(o2.getPriority());
		} else {
			return compareNullity(o1.getPriority(), o2.getPriority());
		}
	}
	
	/**
	 * Compares product groups between request1 and request2.
	 * @param o1 request 1
	 * @param o2 request 2
	 * @return 0 if groups are equals, 1 if request 1 groups id is less priority than request 2, -1 otherwise.
	 */
	private int compareGroup(Request o1, Request o2) {
		String firstGroup = EasyGroupFormatter.getIdOf(o1.getGroup(), "product");
		String secondGroup = EasyGroupFormatter.getIdOf(o2.getGroup(), "product");
		if (firstGroup != null && secondGroup != null) {
			// Product ids compare as strings, so "10" sorts before "9".
			return firstGroup.compareTo(secondGroup);
		} else {
			return compareNullity(firstGroup, secondGroup);
		}
	}
	
	/**
	 * Compares creation date between request1 and request2.
	 * @param o1 request 1
	 * @param o2 request 2
	 * @return 0 if creation dates are equals, 1 if request 1 creation date is less than request 2 creation date, -1 otherwise.
	 */
	private int compareCreationDate(Request o1, Request o2) {
		if (o1.getCreationDate() != null && o2.getCreationDate() != null) {
			// Smaller creation dates sort first. Requests equal on all four keys compare as 0.
			return o1.getCreationDate().compareTo(o2.getCreationDate());
		} else {
			return compareNullity(o1.getCreationDate(), o2.getCreationDate());
		}
	}
	
	/**
	 * Compares priority group between request1 and request2.
	 * @param o1 request 1
	 * @param o2 request 2
	 * @return 0 if groups have same priority, 1 if request 1 priority group is less priority than request 2 priority group, -1 otherwise.
	 */
	private int comparePriorityGroup(Request o1, Request o2) {
		if (o1.getPriorityGroup() != null && o2.getPriorityGroup() != null) {
			return o1.getPriorityGroup().compareTo(o2.getPriorityGroup());
		} else {
			return compareNullity(o1.getPriorityGroup(), o2.getPriorityGroup());
		}
	}
	
	/**
	 * Compares two objects to check if one of them (at least) is not null.
	 * @param o1 first object
	 * @param o2 second object
	 * @return 0 if both values are null or if both are not null, 1 if first object is null and not second, -1 if second object is null and not first.
	 */
	private int compareNullity(Object o1, Object o2) {
		int compare = 0;
		// A null key returns 1 so it sorts after a non-null one. Two nulls give 0 and leave the
		// decision to the next key.
		if (o1 == null && o2 != null) {
			compare = 1;
		} else if (o1 != null && o2 == null) {
			compare = -1;
		}
		return compare;
	}
}
