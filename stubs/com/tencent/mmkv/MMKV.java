// Stand-in for Tencent's MMKV key-value store: its native library cannot load here.
// Values are kept in the SharedPreferences "mmkv.default" of the context given to initialize.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class MMKV {

    private static Context sContext;

    private final SharedPreferences mPrefs;

    private MMKV(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /** Returns the folder the values are kept in. */
    public static String initialize(Context context) {
        sContext = context;
        // This gives the SharedPreferences folder, whereas the library returns its own root
        // folder, files/mmkv, by default.
        return new File(context.getApplicationInfo().dataDir, "shared_prefs").getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        return new MMKV(sContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
    }

    public int decodeInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public boolean encode(String key, int value) {
        return mPrefs.edit().putInt(key, value).commit();
    }
}
