/*
 * Converts density-independent pixels to pixels using the system display metrics and truncates the
 * result: at density 2.5, 3 dp is 7.5 and returns 7.
 */
package com.sl.fdq.widget;

import android.content.res.Resources;
import android.util.TypedValue;

public class DeviceConfiger {

    /**
     * dp to px with the system display density (no context needed).
     */
    public static int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }
}
