/*
 * Receives push broadcasts and hands each one to GCMIntentService while a wake lock is held, but
 * only when a key is available. Before that, it runs the application's delayed startup. Without a
 * key it only logs, and the broadcast is dropped.
 */
package com.cymelia.mobileprint.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private void handleReceive(Context context,Intent intent) {
        // Targets the service by explicit component, in this app's package, under the class name
        // that FPReflect.getOriginalName returns for GCMIntentService.
        ComponentName comp = new ComponentName(AppStorage.getPackageName(context),
                com.valmelix.FPReflect.getOriginalName(GCMIntentService.class));
        // Explicitly specify that GcmIntentService will handle the intent.
        startWakefulService(context, com.valmelix.FPIntent.a(intent, comp));
        // RESULT_OK reports to an ordered broadcast's sender that the message was taken.
        setResultCode(Activity.RESULT_OK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LockSmithWrapper.isKeyAvailable()) {
            Logger.d("LockSmithWrapper", "No key ReplacementReceiver.onReceive()");
        } else {
            LockSmithWrapper.invokeApplicationOnCreate();
            handleReceive(context, intent);
        }
   }
}
