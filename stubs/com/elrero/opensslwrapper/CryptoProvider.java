package com.elrero.opensslwrapper;

/**
 * Stand-in for the Java face of the cipher part of the device-management client's native OpenSSL
 * wrapper library (libopensslwrapper), which the host supplies and which can't be had here. Like
 * SSLProvider, it declares the library's native methods; under Robolectric, with this package in
 * instrumentedPackages, they do nothing.
 */
public final class CryptoProvider {

    private CryptoProvider() {
    }

    /** Sets up the library's cipher context. */
    public static native void initCipher();

    /** Frees the cipher context. */
    public static native void cleanCipher();
}
