/*
 * A null-safe emptiness check for strings that tests length only.
 */
package com.sl.fdq.utils;

public class StringUtil {

    /**
     * True for null or "" (blank text is not empty).
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
