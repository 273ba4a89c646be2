/*
 * Activity that rebuilds intents from a PersistableBundle passed as EXTRA_INTENT, launches them
 * all through LockSmithWrapper and then closes itself. Before reading anything it checks signing:
 * this package needs exactly one signature that SignatureVerifier accepts and that matches
 * com.valmelix.locksmith's signature, and the TRAMPOLINE permission must be declared by that
 * package. A failed check or a missing bundle throws RuntimeException, so nothing is launched.
 */
package com.valmelix.transformer.wrapper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.SignatureVerifier;
import com.valmelix.logger.Logger;

public class ShortcutActivity extends Activity {
    private static final String TAG = "FPShortcutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Signature checks run before any extras are read, so a failure stops the activity before
        // it builds any intent.
        verifySignatures();

        PersistableBundle bundle
                = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);

        if (bundle == null) {
            throw new RuntimeException("Received null intent");
        }

        Logger.d(TAG, "Received bundle: " + bundle);

        // Each top-level key holds one nested bundle that describes a single intent through the
        // FPIntent.Key fields, giving one intent per key.
        String[] keys = new String[bundle.keySet().size()];
        bundle.keySet().toArray(keys);

        Intent[] intents = new Intent[keys.length];
        for (int n = 0; n < keys.length; n++) {
            intents[n] = new Intent();
            PersistableBundle intentExtras = bundle.getPersistableBundle(keys[n]);

            if (intentExtras.getString(FPIntent.Key.ACTION.key()) != null)
                intents[n].setAction(intentExtras.getString(FPIntent.Key.ACTION.key()));

            if (intentExtras.getString(FPIntent.Key.PACKAGE.key()) != null)
                intents[n].setPackage(intentExtras.getString(FPIntent.Key.PACKAGE.key()));

            if (intentExtras.getPersistableBundle(FPIntent.Key.EXTRAS.key()) != null)
                intents[n].putExtras(
                        new Bundle(intentExtras.getPersistableBundle(FPIntent.Key.EXTRAS.key()))
                );

            String[] categories = intentExtras.getStringArray(FPIntent.Key.CATEGORIES.key());
            if (categories != null) {
                for (String cat: categories) intents[n].addCategory(cat);
            }

            // A missing FLAGS entry reads as 0, so that intent is given no flags.
            intents[n].setFlags(intentExtras.getInt(FPIntent.Key.FLAGS.key()));

            String data = intentExtras.getString(FPIntent.Key.DATA.key());
            String type = intentExtras.getString(FPIntent.Key.TYPE.key());
            // A type is applied only together with data, so a type without data is dropped;
            // setDataAndTypeAndNormalize also normalizes the URI scheme and the MIME type.
            if (data != null) {
                intents[n].setDataAndTypeAndNormalize(Uri.parse(data), type);
            }

            String componentPackage = intentExtras.getString(FPIntent.Key.COMPONENT_PACKAGE.key()),
                    componentClass = intentExtras.getString(FPIntent.Key.COMPONENT_CLASS.key());
            // The component is set only when both its package and its class are present.
            if (componentPackage != null && componentClass != null) {
                intents[n].setComponent(new ComponentName(componentPackage, componentClass));
            }

            Logger.d(TAG, "Intent to start: " + intents[n]);
        }

        // All intents go to LockSmithWrapper in a single call, and then finish closes this
        // activity.
        LockSmithWrapper.startActivities(this, intents);

        finish();
    }

    private void verifySignatures() {
        try {
            PackageManager pm = getPackageManager();

            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            // Exactly one signer is required, so a package with zero or several signatures is
            // rejected even if one of them would verify.
            if (sigs.length != 1 || !SignatureVerifier.verifySignature(this, sigs[0])) {
                throw new RuntimeException("Unexpected signature");
            }

            int error = pm.checkSignatures(getPackageName(), "com.valmelix.locksmith");
            // checkSignatures returns SIGNATURE_MATCH (0) on a match and negative codes on any
            // mismatch or missing package, so every result below a match is rejected.
            if (error < PackageManager.SIGNATURE_MATCH) {
                throw new RuntimeException("Unexpected signature");
            }

            info = pm.getPackageInfo("com.valmelix.locksmith", PackageManager.GET_SIGNATURES);
            sigs = info.signatures;
            // The locksmith package must also have exactly one signer.
            if (sigs.length != 1) {
                throw new RuntimeException("Unexpected signature");
            }

            PermissionInfo perm = getPackageManager().getPermissionInfo("com.valmelix.locksmith.permission.TRAMPOLINE", 0);
            // The permission must be declared by the locksmith package itself, not by another app
            // using the same name.
            if (!perm.packageName.equals("com.valmelix.locksmith")) {
                throw new RuntimeException("Unexpected  ");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing locksmith package or permission shows up as NameNotFoundException and
            // stops the activity as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
