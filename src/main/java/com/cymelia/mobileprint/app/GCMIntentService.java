/*
 * Handles each push intent on IntentService's worker thread, logging the "message" extra and
 * posting a notification only when the extra is present. The finally block releases the wake lock
 * whether a message came or posting threw. Notifications use one default-importance channel named
 * after the app label, and tapping one opens the app's launch activity.
 */
package com.cymelia.mobileprint.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

/**
 * Handles the push messages GCMBroadcastReceiver hands on while it holds a wake lock: the text of
 * a message is shown as a notification that opens the app.
 */
public class GCMIntentService extends IntentService {

    private static final String TAG = FPReflect.getSimpleName(GCMIntentService.class);

    private static final String CHANNEL = "push";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String message = intent.getStringExtra("message");
            Logger.d(TAG, "push message: " + message);
            if (message != null) {
                showNotification(message);
            }
        } finally {
            // Releases the wake lock GCMBroadcastReceiver took for this intent.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void showNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        // Creating a channel that already exists does not duplicate it, so this can run for every
        // message; NotificationChannel needs API level 26 or later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT));
        // Without a launch intent, the notification still shows but does nothing when tapped.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(open == null ? null : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The tag and id are fixed, so each new message replaces the previous notification instead
        // of adding another.
        manager.notify(TAG, 0, notification);
    }
}
