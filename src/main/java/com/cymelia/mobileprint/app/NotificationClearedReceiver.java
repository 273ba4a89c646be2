/*
 * Handles the broadcast sent when a notification is cleared by passing it to the application's
 * onNotificationCleared. Before that, it runs the same key check and delayed application startup
 * as the push receiver. Without a key it only logs.
 */
package com.cymelia.mobileprint.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.manager.AppServices;

public class NotificationClearedReceiver extends BroadcastReceiver {

    private void handleNotificationCleared(Context context, Intent intent) {
        Logger.d("Notification", " - onReceive");
        AppServices.getApplication(context).onNotificationCleared();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LockSmithWrapper.isKeyAvailable()) {
            Logger.d("LockSmithWrapper", "No key ReplacementReceiver.onReceive()");
        } else {
            // Runs the application's delayed startup before getApplication is called on it.
            LockSmithWrapper.invokeApplicationOnCreate();
            handleNotificationCleared(context, intent);
        }
    }
}
