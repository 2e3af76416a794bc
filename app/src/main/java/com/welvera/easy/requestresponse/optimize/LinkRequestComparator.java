/*
 * Orders link requests so that removals come before additions, requests of known add or remove
 * types come before all others, and nulls come last. Any pair not covered by these rules compares
 * as 0. That includes two adds, two removes and two unsupported requests.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LinkRequestComparator implements Comparator<Request> {

    private List<String> addRequestTypes, removeRequestTypes;

    public LinkRequestComparator(final List<String> addRequestTypes, final List<String> removeRequestTypes) {
        this.addRequestTypes = new ArrayList<String>(addRequestTypes);
        this.removeRequestTypes = new ArrayList<String>(removeRequestTypes);
    }

    @Override
    public int compare(Request o1, Request o2) {

        // A null request sorts after any non-null one; two nulls compare equal.
        if ((o1 == null) || (o2 == null)) {
            return compareNullity(o1, o2);
        }

        return compareType(o1, o2);
    }

    private int compareType(Request o1, Request o2) {
        // A null type is treated like a null request and sorts last.
        if ((o1.getType() == null) || (o2.getType() == null)) {
            return compareNullity(o1.getType(), o2.getType());
        }

        boolean o1Supported = isRequestSupported(o1);
        boolean o2Supported = isRequestSupported(o2);
        if (o1Supported && o2Supported) {
            return compareSupportedTypes(o1, o2);
        }
        return compareUnsupportedTypes(o1Supported, o2Supported);
    }

    private int compareSupportedTypes(Request o1, Request o2) {
        int compare = 0;
        // An add compared with a remove returns 1, placing the add after the remove. Two adds or
        // two removes return 0, so a stable sort keeps them in their incoming order.
        if (addRequestTypes.contains(o1.getType()) && removeRequestTypes.contains(o2.getType())) {
            compare = 1;
        } else if ((removeRequestTypes.contains(o1.getType())) && addRequestTypes.contains(o2.getType())) {
            compare = -1;
        }
        return compare;
    }

    private int compareUnsupportedTypes(boolean o1Supported, boolean o2Supported) {
        int compare = 0;
        // An unsupported type sorts after a supported one, so every add and remove precedes
        // unrelated requests.
        if (!o1Supported && o2Supported) {
            compare = 1;
        } else if (o1Supported && !o2Supported) {
            compare = -1;
        }

        return compare;
    }

    private boolean isRequestSupported(Request request) {

        return (addRequestTypes.contains(request.getType()) || removeRequestTypes.contains(request.getType()));
    }

    private int compareNullity(Object o1, Object o2) {
        int compare = 0;
        // Returns 1 when only the first is null and -1 when only the second is, which pushes nulls
        // to the end.
        if ((o1 == null) && (o2 != null)) {
            compare = 1;
        } else if ((o1 != null) && (o2 == null)) {
            compare = -1;
        }

        return compare;
    }

}
