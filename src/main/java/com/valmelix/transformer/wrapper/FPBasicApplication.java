/*
 * Application subclass that routes some system service lookups and every activity or intent-sender
 * launch through the app's own wrappers, and gates its startup on a LockSmith key.
 * getSystemService returns wrapped clipboard and download objects, while the raw clipboard stays
 * reachable under a separate name. onCreate first registers this instance with LockSmithWrapper
 * once, then runs either the plain platform startup or, when a key is found, the keyed startup
 * sequence. Each start method resolves and prepares intents through FPIntent before handing them
 * to the platform, and fails when resolution yields null.
 */
package com.valmelix.transformer.wrapper;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;

public class FPBasicApplication extends Application {
    @Override
    public Object getSystemService(String name) {
        // Clipboard wrapping applies only from API 14 on; older devices fall through to the
        // platform service at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Context.CLIPBOARD_SERVICE.equals(name)) {
            return ClipboardWrappers.ClipboardServiceHelper.getService(this);
        }
        // The wrapped branch above catches every CLIPBOARD_SERVICE lookup on API 14+, so this
        // private name is the way to reach the platform clipboard directly.
        if ("unwrappedClipboard".equals(name)) {
            return super.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && "clipboardEx".equals(name)) {
            // The "clipboardEx" name itself is passed to the platform, and whatever it returns is
            // then wrapped.
            Object ret = super.getSystemService(name);
            return ClipboardWrappers.ClipboardCompat.wrapService(ret); // construct clipboard compat
        }
        if (Context.DOWNLOAD_SERVICE.equals(name)) {
            // Each lookup builds a new FPDownloadManager from the base content resolver and
            // package name, so callers do not share one instance.
            return new FPDownloadManager(super.getContentResolver(), super.getPackageName());
        }
        return super.getSystemService(name);
    }

    @Override
    public void onCreate() {
        // A null application means this is the first registration, so setup and initialize run at
        // most once per process.
        if (LockSmithWrapper.application == null) {
            LockSmithWrapper.setApplication(this);
            LockSmithWrapper.initialize(this.getApplicationContext());
        }

        // Without a valid key, startup is just the platform's own onCreate.
        if (!LockSmithWrapper.hasValidKey) {
            super.onCreate();
        } else if (LockSmithHelper.KeyManager.fetchKey(true) == null) {
            Logger.d("FPLockSmith", "no key for FPBasicApplication.onCreate!");
            super.onCreate();
        } else {
            Logger.d("FPLockSmith", "We have a key!");

            // The keyed steps run in this order, and the created flag is set only after all of
            // them have returned.
            LockSmithWrapper.selfClearOnce();

            Logger.init(true, getApplicationContext());

            LockSmithWrapper.runDelayedOnCreates();

            HttpTunnel.refreshConfig();

            AppConfigCache.refresh();

            LockSmithWrapper.setApplicationCreated(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // LockSmith shutdown runs after the platform teardown has finished.
        LockSmithWrapper.shutdown();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed only after the base context is attached, using that same context.
        MultiDex.install(base);
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Each intent is resolved and prepared in place, keeping the same order; a null result
        // aborts the whole batch with ActivityNotFoundException before any activity starts.
        Intent[] fp_intents = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            fp_intents[i] = FPIntent.prepareIntent(FPIntent.resolveIntent(getPackageManager(), intents[i]));
            if (fp_intents[i] == null) {
                throw new ActivityNotFoundException(
                        "No activity found to handle intent " + intents[i]);
            }
        }

        super.startActivities(fp_intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        // Same resolve-and-prepare pass as the variant without options, with options passed
        // through unchanged.
        Intent[] fp_intents = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            fp_intents[i] = FPIntent.prepareIntent(FPIntent.resolveIntent(getPackageManager(), intents[i]));
            if (fp_intents[i] == null) {
                throw new ActivityNotFoundException(
                        "No activity found to handle intent " + intents[i]);
            }
        }

        super.startActivities(fp_intents, options);
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent fails here with NullPointerException before it reaches FPIntent.
        if(intent == null) {
            throw new NullPointerException();
        }

        Intent fp_intent = FPIntent.resolveIntent(getPackageManager(), intent);
        // The error message names the caller's original intent, not the resolved one, and
        // prepareIntent runs only on a successful resolution.
        if(fp_intent == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivity(FPIntent.prepareIntent(fp_intent));
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if(intent == null) {
            throw new NullPointerException();
        }

        Intent fp_intent = FPIntent.resolveIntent(getPackageManager(), intent);
        if(fp_intent == null) {
            throw new ActivityNotFoundException("No activity found to handle intent " + intent);
        }
        super.startActivity(FPIntent.prepareIntent(fp_intent), options);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
                                  int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        // The fill-in intent is resolved like a normal launch; a null result raises
        // SendIntentException, so the sender is never fired.
        Intent fp_intent = FPIntent.resolveIntent(getPackageManager(), fillInIntent);
        if(fp_intent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSender(intent, FPIntent.prepareIntent(fp_intent),
                flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent,
                                  int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        // Same as the overload above, with options passed through unchanged.
        Intent fp_intent = FPIntent.resolveIntent(getPackageManager(), fillInIntent);
        if(fp_intent == null) {
            throw new IntentSender.SendIntentException();
        }
        super.startIntentSender(intent, FPIntent.prepareIntent(fp_intent),
                flagsMask, flagsValues, extraFlags, options);
    }
}
