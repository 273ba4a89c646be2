package com.valmelix;

import android.net.Uri;

/**
 * Maps the app's own provider authorities and package name to the names other apps see, and back.
 * The names are not masked in this build, so each mapping gives back what it is given.
 */
public final class AuthorityRewriter {

    private AuthorityRewriter() {}

    /** The app's uri as other apps address it. */
    public static Uri forgeUri(Uri uri) {
        return uri;
    }

    /** A uri from another app as the app's own code addresses it. */
    public static Uri restoreUri(Uri uri) {
        return uri;
    }

    /** The package name as it was before wrapping. */
    public static String unmaskPackage(String packageName) {
        return packageName;
    }
}
