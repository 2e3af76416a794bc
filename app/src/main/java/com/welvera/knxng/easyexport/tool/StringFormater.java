/*
 * Cuts strings down to a maximum length.
 */
package com.welvera.knxng.easyexport.tool;

/**
 * {@link StringFormater} used to format field size
 * 
 */
public class StringFormater {

    private StringFormater() {

    }

    /**
     * Null becomes "", so split("abcdef", 4) gives "abcd". A negative size makes substring throw.
     */
    public static String split(String field, int size) {

        String newField = (field != null) ? field : "";
        if (newField.length() > size) {
            newField = newField.substring(0, size);
        }
        return newField;
    }
}
