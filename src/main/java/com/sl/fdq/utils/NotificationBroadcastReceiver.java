/*
 * Handles broadcasts fired by the app's notifications. It keeps the "mac" and "from" extras in
 * static fields that persist between deliveries. It cancels the notification whose id arrives in
 * the "type" extra. On a "notification_cancelled" action it stops the alarm stream stored under
 * "ALLRINGID" and, for a lost alert of a tag that is connecting or auto-disconnecting, resets that
 * tag's lost-alarm flags. It unregisters itself after every delivery, so it must have been
 * registered on that context at runtime.
 */
package com.sl.fdq.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.sl.fdq.activity.AlertDialogActivity;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private SharedPreferences share;
    public static final String TYPE = "type";
    public RingUtil ring;
    /**
     * Static, so an intent that lacks an extra keeps the value left by an earlier broadcast.
     */
    static String mac, from;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent.getStringExtra("mac") != null) {
            mac = intent.getStringExtra("mac");
        }
        if (intent.getStringExtra("from") != null) {
            from = intent.getStringExtra("from");
        }
        int type = intent.getIntExtra(TYPE, -1);
        share = context.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        ring = RingUtil.getInstance(context);
        // The default -1 means no "type" extra was sent, so there is nothing to cancel.
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
        }
        if (action.equals("notification_clicked")) {
        }
        if (action.equals("notification_cancelled")) {
            Log.e("stopSound", "stopSound");
            // A stored value of 0 means no alarm stream id has been recorded.
            if (share.getInt("ALLRINGID", 0) != 0) {
                ring.stopSound(share.getInt("ALLRINGID", 0));
            }
            Log.e("stopSound", "maclist remove afer" + AlertDialogActivity.maclist.toString());
            Log.e("onConnectionStateChange", "AlertDialogActivityonDestroy");
            if ("lost".equals(from)) {
                // Per-tag preference keys are the mac with a suffix appended, such as mac +
                // "connecting".
                if (share.getBoolean(mac + "connecting", false)
                        || share.getBoolean(mac + "autodisconnecting", false)) {
                    share.edit().putBoolean(mac + "refuselostalarm", false).commit();
                    share.edit().putBoolean(mac + "HasShowLost", false).commit();
                }
            }
        }
        // Throws if this receiver was not registered on this context, so each registration allows
        // one delivery.
        context.unregisterReceiver(this);
    }
}
