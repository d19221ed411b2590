/*
 * Stores and reads a one-way permission-confirmed flag in the application's private "Caller"
 * preferences file, reached through the UILApplication singleton.
 */
package com.sl.fdq.utils;

import android.content.Context;

import com.sl.fdq.UILApplication;

public class SharePreferecnceUtils {
    private static final String SHARE_BUTTON_STATE = "STATE";
    private static final String SHARE_VOICE_TYPE = "voice_type";
    private static final String SHARE_VOLUME = "VOLUME";
    private static final String SHARE_SOUND = "SOUND";
    private static final String SHARE_CALLER = "Caller";
    private static final String SHARE_WIFI_CONFIRM = "share.wifi.confirm";
    private static final String SHARE_LANGUAGE = "LANGUAGE";
    private static final String SHARE_UPDTAE_APP = "share.updtae.app";
    private static final String SHARE_TTS_ENIGNE = "share.tts.enigne";
    private static final String SHARE_SN = "share.sn";
    private static final String SHARE_PERMISSION_CONFIRM = "share.permission.confirm";

    /**
     * Only ever writes true; apply commits to disk asynchronously, while the in-memory value is
     * visible at once.
     */
    public static void setPermissionConfirm(){
        UILApplication.getInstance().getSharedPreferences(SHARE_CALLER, Context.MODE_PRIVATE)
                .edit().putBoolean(SHARE_PERMISSION_CONFIRM, true).apply();
    }

    /**
     * Returns false until setPermissionConfirm has run at least once.
     */
    public static boolean getPermissionConfirm() {
        return UILApplication.getInstance()
                .getSharedPreferences(SHARE_CALLER, Context.MODE_PRIVATE)
                .getBoolean(SHARE_PERMISSION_CONFIRM, false);
    }
}
