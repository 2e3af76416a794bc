/*
 * Orders links by the natural order of their couple keys, using compareTo on those keys.
 */
package com.welvera.easy.services.link.filtering;

import com.welvera.easy.link.Link;

import java.util.Comparator;

public class LinkCoupleKeyComparator implements Comparator<Link>{
    @Override
    public int compare(Link o1, Link o2) {
        return o1.getCoupleKey().compareTo(o2.getCoupleKey());
    }
}
