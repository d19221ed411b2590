/*
 * Posts a high-importance, silent alert notification built from the "msg", "name" and "mac" extras
 * of an intent. It also cancels alerts by id. Tapping the notification opens
 * ClearNotificationActivity with the action "notification_cancelled" and the tag's mac. The same
 * content is built for Android O and later, where a channel is created first, and for older
 * systems. Title, text and mac live in static fields, so an intent that lacks an extra reuses the
 * value from the previous call.
 */
package com.sl.fdq.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sl.fdq.activity.ClearNotificationActivity;
import com.sl.fdq.activity.R;

import java.util.Calendar;

public class NotificationUtil {
    /**
     * Created lazily by checkNotification. Only cancleNotification uses it; showNotification
     * fetches its own manager.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Static values are shared across calls: if an extra is missing, its last value is shown
     * again.
     */
    static String text;
    static String name;
    static String mac;

    public static void showNotification(Context context, Intent intent, int notifyId) {
        checkNotification(context);
        if (intent.getStringExtra("msg") != null) {
            text = intent.getStringExtra("msg");
        }
        if (intent.getStringExtra("name") != null) {
            name = intent.getStringExtra("name");
        }
        if (intent.getStringExtra("mac") != null) {
            mac = intent.getStringExtra("mac");
        }
        // notifyId is the one the caller passes (the tag's row id) and stores for cancelling, so
        // a new alert of the same tag replaces its notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id is the app name. The builder below passes the same string, and the
            // two must match for the notification to post on O and later.
            String CHANNEL_ONE_ID = context.getString(R.string.app_name);
            CharSequence CHANNEL_ONE_NAME = "notification service";
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME,
                            NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists updates its name. The user-visible
            // channel name therefore becomes a space plus the time of the latest alert.
            notificationChannel.setName(" " + Calendar.getInstance().getTime());
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context
                    , context.getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(name)
                    .setContentText(text)
                    .setLights(Color.YELLOW, 1000, 2000)    //闪灯
                    .setAutoCancel(true);
            // The notification itself makes no sound.
            builder.setSound(null);
            // The tap target is an activity rather than a broadcast, and it carries the tag's mac
            // so the activity knows which alert to clear.
            Intent intentCancel = new Intent(context, ClearNotificationActivity.class);
            intentCancel.setAction("notification_cancelled");
            intentCancel.putExtra("mac", mac);
            // FLAG_ONE_SHOT lets the pending intent be sent only once. Request code 0 is used here
            // and 1 in the pre-O branch.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intentCancel,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            Notification notification = builder.build();
            // Posting with an id that is already showing replaces that notification instead of
            // adding another.
            notificationManager.notify(notifyId, notification);
        } else
            {
                // Before O the channel id passed to the builder is ignored, so no channel is
                // created here.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        context.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(name)
                        .setContentText(text)
                .setLights(Color.YELLOW, 1000, 2000)    //设置闪灯
                .setAutoCancel(true);
                builder.setSound(null);
                Intent intentCancel = new Intent(context, ClearNotificationActivity.class);
                intentCancel.setAction("notification_cancelled");
                intentCancel.putExtra("mac", mac);
                builder.setContentIntent(PendingIntent.getActivity(context, 1, intentCancel,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notifyId, notification);
            }
    }

    public static void cancleNotification(Context context,int id){
        checkNotification(context);
        mNotificationManager.cancel(id);
    }
    /**
     * Fetches the system service once and caches it in the static field.
     */
    private static void checkNotification(Context context){
        if(mNotificationManager==null){
            mNotificationManager=
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
}
