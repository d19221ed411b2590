/*
 * Formats the current time as text. A new formatter is built on each call, so no SimpleDateFormat
 * is shared between calls.
 */
package com.sl.fdq.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Now in the default time zone, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDatatime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
