/*
 * Converts group names to and from id arrays and tests them for product segments. Parsing runs
 * GROUP_FORMAT_REGEXP with find, then drops the groups that took no part. What remains is a list
 * of alternating keyword and id, which each parser reads by position.
 */
package com.welvera.easy.group;

import static com.welvera.easy.group.EasyGroupConstants.CHANNEL;
import static com.welvera.easy.group.EasyGroupConstants.GROUP_FORMAT_REGEXP;
import static com.welvera.easy.group.EasyGroupConstants.MEDIA;
import static com.welvera.easy.group.EasyGroupConstants.PRODUCT;
import static com.welvera.easy.group.EasyGroupConstants.PRODUCTLINKED;
import static com.welvera.easy.group.EasyGroupConstants.SEPARATOR;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public final class EasyGroupFormatter {
    private EasyGroupFormatter() {}

    /**
     * Joins with the separator and skips null entries, so {"media","12",null} gives "media/12".
     */
    public static String getGroupNameString(String[] groupName) {
        return Joiner.on(SEPARATOR).skipNulls().join(groupName);
    }

    /**
     * Returns an empty array for null input or no match; otherwise returns the ids at the odd
     * positions of the keyword/id list.
     */
    public static String[] getIdsFromGroupName(String groupName) {
        String[] split = {};
        if (groupName == null) {
            return split;
        }
        final Matcher matcher = GROUP_FORMAT_REGEXP.matcher(groupName);
        if (matcher.find()) {
            final List<String> notEmptyGroups = removeNullValues(matcher);
            // For "groupLink/5/media/12" the list is [groupLink, 5, media, 12], which gives
            // {"5","12"}.
            for (int i = 1; i < notEmptyGroups.size(); i = i + 2) {
                split = Arrays.copyOf(split, split.length + 1);
                split[split.length - 1] = notEmptyGroups.get(i);
            }
        }
        return split;
    }

    /**
     * Returns the id that follows the first keyword equal to key, or null when there is no match
     * or the keyword is absent.
     */
    public static String getIdOf(String groupName, String key) {
        if (groupName == null || key == null) {
            return null;
        }
        final Matcher matcher = GROUP_FORMAT_REGEXP.matcher(groupName);
        if (matcher.find()) {
            final List<String> notEmptyGroups = removeNullValues(matcher);
            final Iterator<String> iterator = notEmptyGroups.iterator();
            while (iterator.hasNext()) {
                final String string = iterator.next();
                // Reading two items per pass is possible because the list always has an even size:
                // every keyword group is followed by an id group, and that group matches even an
                // empty string.
                final String value = iterator.next();
                if (key.equals(string)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Collects groups 1 to groupCount in order and skips those the match did not set, so keyword
     * and id stay adjacent.
     */
    private static List<String> removeNullValues(Matcher matcher) {
        final List<String> notEmptyGroups = new ArrayList<String>();

        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                notEmptyGroups.add(matcher.group(i));
            }
        }
        return notEmptyGroups;
    }

    /**
     * Builds "media/<ids[0]>", then adds product and channel segments for non-null ids[1] and
     * ids[2]; {"1","2","3"} gives "media/1/product/2/channel/3". Entries past index 2 are ignored,
     * and an empty array yields null.
     */
    public static String getGroupNameFromIdsString(String[] ids) {
        if (ids.length == 0) {
            return null;
        }

        final StringBuilder strbuf = new StringBuilder();
        strbuf.append(MEDIA + SEPARATOR + ids[0]);
        if (ids.length > 1 && ids[1] != null) {
            strbuf.append(SEPARATOR + PRODUCT + SEPARATOR + ids[1]);
        }
        if (ids.length > 2 && ids[2] != null) {
            strbuf.append(SEPARATOR + CHANNEL + SEPARATOR + ids[2]);
        }
        return strbuf.toString();
    }
    /**
     * Same rules as getGroupNameFromIdsString, but each segment is a separate element:
     * {"1","2","3"} gives {"media/1","product/2","channel/3"}, and an empty array gives an empty
     * array.
     */
    public static String[] getGroupNameFromIdsArray(String[] ids) {
        if (ids.length == 0) {
            return new String[0];
        }

        String[] list = {};
        list = Arrays.copyOf(list, list.length + 1);
        list[list.length - 1] = MEDIA + SEPARATOR + ids[0];
        if (ids.length > 1 && ids[1] != null) {
            list = Arrays.copyOf(list, list.length + 1);
            list[list.length - 1] = PRODUCT + SEPARATOR + ids[1];
        }
        if (ids.length > 2 && ids[2] != null) {
            list = Arrays.copyOf(list, list.length + 1);
            list[list.length - 1] = CHANNEL + SEPARATOR + ids[2];
        }
        return list;
    }

    /**
     * Pairs each keyword with its id, so "media/12/product/34" gives {"media/12","product/34"};
     * returns an empty array when nothing matches.
     */
    public static String[] getGroupNameArray(String groupName) {
        final Matcher matcher = GROUP_FORMAT_REGEXP.matcher(groupName);
        String[] split = {};
        if (matcher.find()) {
            final List<String> notEmptyGroups = removeNullValues(matcher);
            for (int i = 0; i < notEmptyGroups.size(); i = i + 2) {
                split = Arrays.copyOf(split, split.length + 1);
                split[split.length - 1] = notEmptyGroups.get(i) + SEPARATOR + notEmptyGroups.get(i + 1);
            }
        }
        return split;
    }

    /**
     * Returns false for a null group, otherwise true only if "product/<id>" occurs as a whole
     * trailing-bounded segment.
     */
    public static boolean containsProduct(String group, Long idProduct) {
        final String searchProduct = PRODUCT + SEPARATOR + idProduct.toString();

        return group != null && containsSegment(group, searchProduct);
    }

    /**
     * Also accepts the product id under the productLinked keyword.
     */
    public static boolean containsProductAndLinked(String group, Long idProduct) {
        final String searchProduct = PRODUCT + SEPARATOR + idProduct.toString();
        final String searchProductLinked = PRODUCTLINKED + SEPARATOR + idProduct.toString();

        return group != null && (containsSegment(group, searchProduct) || containsSegment(group, searchProductLinked));
    }

    /**
     * A hit counts only if it ends at the end of the string or right before a separator. For
     * search "product/1" in "media/5/product/12", the hit ends on "2", so the scan retries from
     * index+1, finds nothing and returns false.
     */
    private static boolean containsSegment(String group, String search) {
        final String separator = String.valueOf(SEPARATOR);
        int index = group.indexOf(search);
        while (index >= 0) {
            final int end = index + search.length();
            if (end == group.length() || group.startsWith(separator, end)) {
                return true;
            }
            index = group.indexOf(search, index + 1);
        }
        return false;
    }
}
