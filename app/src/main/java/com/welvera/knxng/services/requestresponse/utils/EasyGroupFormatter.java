package com.welvera.knxng.services.requestresponse.utils;

import com.google.common.base.Joiner;
import com.welvera.knxng.services.requestresponse.constants.EasyGroupConstants;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Static methods to manipulate groups string format
 *
 */
public final class EasyGroupFormatter {

  /**
   * Constructor for EasyGroupFormatter.
   */
  private EasyGroupFormatter() {

  }

  /**
   * Format to string
   *
   * @param groupName String[]
   * @return String
   */
  public static String getGroupNameString(String[] groupName) {
    // Null parts are skipped, e.g. {"media/1", null, "channel/3"} gives "media/1/channel/3".
    return Joiner.on("/").skipNulls().join(groupName);
  }

  /**
   * Extract all ids from the groupName
   *
   * @param groupName String
   * @return String[]
   */
  public static String[] getIdsFromGroupName(String groupName) {
    // Returns an empty array, never null, for a null or non-matching name.
    String[] split = new String[0];
    // check if the group name is null
    if (groupName == null) {
      return split;
    }
    final Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
    if (matcher.find()) {
      // The non-null groups are read as key, value pairs, so the ids sit at the odd indexes:
      // ["media","1","product","2"] gives ["1","2"].
      final List<String> notEmptyGroups = removeNullValues(matcher);
      for (int i = 1; i < (notEmptyGroups.size()); i = i + 2) {
        // we have to copy the array in order to increase the length
        split = Arrays.copyOf(split, split.length + 1);
        split[split.length - 1] = notEmptyGroups.get(i);
      }
    }
    return split;
  }

  /**
   * Extract the id from the groupName
   *
   * @param groupName String
   * @param key String
   * @return String
   */
  public static String getIdOf(String groupName, String key) {
    // check if the group name or the key is null
    if (groupName == null || key == null) {
      return null;
    }
    final Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
    if (matcher.find()) {
      final List<String> notEmptyGroups = removeNullValues(matcher);
      for (Iterator<String> iterator = notEmptyGroups.iterator(); iterator.hasNext();) {
        String string = iterator.next();
        // Relies on an even number of non-null groups; an odd count makes this second next() throw
        // NoSuchElementException.
        String value = iterator.next();
        if (key.equals(string)) {
          return value;
        }
      }
    }
    // we have not found the key
    return null;
  }

  /**
   * Remove group null values
   *
   * @param matcher Matcher
   * @return List<String>
   */
  private static List<String> removeNullValues(final Matcher matcher) {
    final List<String> notEmptyGroups = new ArrayList<String>();
    // Groups are counted from 1 because group 0 is the whole match.
    for (int i = 1; i <= matcher.groupCount(); ++i) {
      // warning, if the regEx change, than we have to check the condition
      if (matcher.group(i) != null) {
        notEmptyGroups.add(matcher.group(i));
      }
    }
    return notEmptyGroups;
  }

  /**
   * Transform ids list to groupName string
   *
   * @param ids String[]
   * @return String
   */
  public static String getGroupNameFromIdsString(String... ids) {
    // ids must not be null. An empty array gives null here, while getGroupNameFromIdsArray gives
    // an empty array. {"1", null, "3"} gives "media/1/channel/3".
    if (ids.length == 0) {
      return null;
    }
    final StringBuilder strbuf = new StringBuilder();
    strbuf.append("media/" + ids[0]);
    if (ids.length > 1 && ids[1] != null) {
      strbuf.append("/product/" + ids[1]);
    }
    if (ids.length > 2 && ids[2] != null) {
      strbuf.append("/channel/" + ids[2]);
    }
    return strbuf.toString();
  }

  /**
   * Transform ids list to groupName array
   *
   * @param ids String[]
   * @return String[]
   */
  public static String[] getGroupNameFromIdsArray(String[] ids) {
    // {"1","2"} gives ["media/1","product/2"]. A null entry skips its level, but the later levels
    // are still checked.
    if (ids.length == 0) {
      return new String[0];
    }
    String[] list = new String[1];
    list[0] = "media/" + ids[0];
    if (ids.length > 1 && ids[1] != null) {
      list = Arrays.copyOf(list, list.length + 1);
      list[list.length - 1] = "product/" + ids[1];
    }
    if (ids.length > 2 && ids[2] != null) {
      list = Arrays.copyOf(list, list.length + 1);
      list[list.length - 1] = "channel/" + ids[2];
    }
    return list;
  }

  /**
   * Transform group name string to array
   *
   * @param groupName String
   * @return String[]
   */
  public static String[] getGroupNameArray(String groupName) {

    String[] split;
    // groupName must not be null here, unlike in getIdsFromGroupName.
    final Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
    split = new String[0];
    if (matcher.find()) {

      final List<String> notEmptyGroups = removeNullValues(matcher);
      for (int i = 0; i < notEmptyGroups.size(); i = i + 2) {
        // we have to copy the array in order to increase the length
        split = Arrays.copyOf(split, split.length + 1);
        // Rejoins each key, value pair, e.g. ["media","1","product","2"] gives
        // ["media/1","product/2"].
        split[split.length - 1] = notEmptyGroups.get(i) + "/" + notEmptyGroups.get(i + 1);
      }
    }
    return split;
  }

  /**
   * A null group gives false; idProduct must not be null.
   */
  public static boolean containsProduct(String group, Long idProduct) {
    String searchProduct = "product/" + idProduct.toString();
    return (group != null && containsSegment(group, searchProduct));
  }

  private static boolean containsSegment(String group, String search) {
    int idx = group.indexOf(search);
    while (idx >= 0) {
      int end = idx + search.length();
      if ((idx == 0 || group.charAt(idx - 1) == '/') && (end == group.length() || group.charAt(end) == '/')) {
        return true;
      }
      idx = group.indexOf(search, idx + 1);
    }
    return false;
  }

  public static boolean containsProductAndLinked(String group, Long idProduct) {
    String searchProduct = "product/" + idProduct.toString();
    // Matches either the "product/" or the "productLinked/" form of the id.
    String searchProductLinked = "productLinked/" + idProduct.toString();
    return (group != null && (containsSegment(group, searchProduct) || containsSegment(group, searchProductLinked)));
  }


  public static String getMediaType(Request request) {
    String mediaType = null;
    if (request != null && request.getGroup() != null) {
         // Takes the segment after the first "media" segment: "media/knx/product/2" gives "knx"; a
         // trailing "media" with nothing after it gives null.
         String[] group = request.getGroup().split("/");
        for (int i=0; i+1 < group.length; i++) {
          if ("media".equals(group[i])) {
            mediaType = group[i+1];
            break;
          }
        }
    }
    return mediaType;
  }

}
