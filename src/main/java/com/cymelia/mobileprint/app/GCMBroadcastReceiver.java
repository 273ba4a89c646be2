package com.cymelia.mobileprint.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.b;
import com.valmelix.transformer.wrapper.T;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private void handleReceive(Context context,Intent intent) {
        ComponentName comp = new ComponentName(T.o(context),
                com.valmelix.FPReflect.getName(GCMIntentService.class));
        // Explicitly specify that GcmIntentService will handle the intent.
        startWakefulService(context, com.valmelix.FPIntent.a(intent, comp));
        setResultCode(Activity.RESULT_OK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LockSmithWrapper.r()) {
            b.d("LockSmithWrapper", "No key ReplacementReceiver.onReceive()");
        } else {
            LockSmithWrapper.m();
            handleReceive(context, intent);
        }
   }
}
