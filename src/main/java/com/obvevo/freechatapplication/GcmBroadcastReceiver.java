/*
 * Posts a "new message" notification whose tap opens MainActivity. The notification id is fixed,
 * so a later call replaces the earlier notification instead of adding another one.
 */
package com.obvevo.freechatapplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver {

    /**
     * All calls share this id, which is why only one of these notifications shows at a time.
     */
    private static final int NOTIFICATION_ID = 1;

    // Posts a "new message" notification that opens MainActivity.
    public static void createNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed when the context is not an activity, such as a service. CLEAR_TOP
        // reuses an open MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses the same PendingIntent and
        // updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("You have a new message")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
