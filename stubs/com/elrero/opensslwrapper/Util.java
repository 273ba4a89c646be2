package com.elrero.opensslwrapper;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the library loader of the device-management client's OpenSSL wrapper (host-supplied,
 * can't be had): loads a library file from the app's native library folder.
 */
public final class Util {

    private Util() {
    }

    public static void loadLib(Context context, String fileName) {
        System.load(new File(context.getApplicationInfo().nativeLibraryDir, fileName).getPath());
    }
}
