// Stand-in for the Baidu map SDK's SDKInitializer (not served; the SDK needs its native renderer):
// keeps the application context that the other Baidu stand-ins work with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    /** The context given to initialize; used by the other Baidu stand-ins. */
    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize(Context) was not called");
        }
        return context;
    }
}
