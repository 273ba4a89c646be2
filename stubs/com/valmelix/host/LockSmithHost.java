package com.valmelix.host;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device-management client com.valmelix.locksmith ("Secure Apps Manager"): the
 * host program that the wrapper asks for its licence, key, configuration, libraries and texts, and
 * its sign-in service. This class holds the host's state and sends its broadcasts; its providers
 * are KeyProvider, ConfigProvider, LibraryProvider and TranslationProvider beside it. Only the
 * start command and the tests install it on the Robolectric device (LockSmithDevice in src/test);
 * the app never does. Its licence answer always refuses.
 */
public final class LockSmithHost {

    public static final String PACKAGE = "com.valmelix.locksmith";
    public static final String PERMISSION_ACCESS_KEY = PACKAGE + ".permission.ACCESS_KEY";
    public static final String PERMISSION_TRAMPOLINE = PACKAGE + ".permission.TRAMPOLINE";
    public static final String PASSWORD_DIALOG = PACKAGE + ".PasswordDialog";

    /** The key the sign-in service hands out; null until the user signs in. */
    private static volatile byte[] key;

    /** The configuration the administrator set for the app (appConfig rows). */
    static final Map<String, String> appConfig = new ConcurrentHashMap<String, String>();

    /** The host's per-app switches (retireInProgress, isTraceLoggingEnabled, ...). */
    static final Map<String, String> flags = new ConcurrentHashMap<String, String>();

    /** The host's texts, by key (translation provider). */
    static final Map<String, String> texts = new HashMap<String, String>();

    static {
        texts.put("locksmith_no_password", "This app is not licensed on this device. Please contact your administrator.");
        texts.put("require_4.0_toast", "This app requires Android 4.0 or later.");
    }

    private LockSmithHost() {}

    static byte[] getKey() {
        return key;
    }

    /** The user signs in (the password dialog accepted): a new key is made, and the host tells the apps. */
    public static void signIn(Context context) {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        key = k;
        context.sendBroadcast(new Intent(PACKAGE + ".ACTION_KEY_AVAILABLE"), PERMISSION_ACCESS_KEY);
    }

    /** The host forgets the key and tells the listed apps (all apps for null) to forget theirs. */
    public static void forgetKey(Context context, ArrayList<String> packageNames, boolean killProcess) {
        key = null;
        Intent intent = new Intent(PACKAGE + ".ACTION_FORGET_KEY");
        intent.putStringArrayListExtra("packageNames", packageNames);
        intent.putExtra("killProcess", killProcess);
        context.sendBroadcast(intent, PERMISSION_ACCESS_KEY);
    }

    /** The administrator wipes the apps' data. */
    public static void wipe(Context context) {
        context.sendBroadcast(new Intent(PACKAGE + ".ACTION_WIPE"), PERMISSION_ACCESS_KEY);
    }

    /** The administrator changes the app's configuration. */
    public static void updateConfig(Context context, Map<String, String> config) {
        appConfig.clear();
        appConfig.putAll(config);
        context.sendBroadcast(new Intent("com.elrero.CONFIG_UPDATED"), PERMISSION_ACCESS_KEY);
    }

    /** Sets one of the host's per-app switches. */
    public static void setFlag(String name, String value) {
        flags.put(name, value);
    }

    /** A fresh install: signed out, no configuration. */
    public static void reset() {
        key = null;
        appConfig.clear();
        flags.clear();
    }
}
