/*
 * String keys for download item filters (ID and STATE are the ones the filter builder uses), a
 * contains-request key, and the item type names, gathered in a class that the private constructor
 * keeps from being instantiated.
 */
package com.welvera.easy.services.downloadmanager;

public class DownloadableItemConstants {

    public static final String ID = "id";

    public static final String STATE = "state";

    public static final String TYPE_PRODUCT = "product";

    public static final String TYPE_CHANNEL = "channel";

    public static final String TYPE_MEDIA = "media";

    public static final String TYPE_GROUPLINK = "groupLink";

    public static final String TYPE_LINK = "link";

    public static final String TYPE_PRODUCTLINKED = "productLinked";

    public static final String CONTAINS_REQUEST = "contains_request";

    private DownloadableItemConstants() {
        // NOTHING TO DO
    }

}
