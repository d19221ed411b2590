/*
 * Reads version information for the given context's package; the lookup passes flags 0, so only
 * the basic package info is fetched.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {

    /**
     * The versionName of the context's package, or "" when it cannot be read.
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
