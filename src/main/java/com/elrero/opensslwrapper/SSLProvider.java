package com.elrero.opensslwrapper;

import android.content.Context;

import java.io.IOException;

/**
 * Provide access to native OpenSSL initializer and context method call
 */
public final class SSLProvider {
    public static final int VERSION = 4;

    /**
     * This flag is read and written only inside synchronized methods.
     */
    static boolean initialized = false;

    private SSLProvider() {
    }

    /**
     * This overload loads no libraries, so they must already be loaded, or the native call throws
     * UnsatisfiedLinkError.
     */
    public synchronized static void init() {
        if (!initialized) {
            nativeInitSSL();
            initialized = true;
        }
    }

    public native static void nativeInitSSL();

    /**
     * Load OpenSSL libs and the wrapper library, then initialize OpenSSL
     * 
     */
    public synchronized static void init(Context context) {
        // Order matters: libcrypto loads before libssl, which depends on it, and both load before
        // the wrapper library that links against them. The initialized flag is shared with init(),
        // so whichever runs first does the native setup once.
        if (!initialized) {
            Util.loadLib(context, "libcrypto.so.1.0.0");
            Util.loadLib(context, "libssl.so.1.0.0");
            System.loadLibrary("opensslwrapper");
            nativeInitSSL();
            initialized = true;
        }
    }

    /** Load trusted certificates from source */
    public synchronized static void loadCerts(String certSrc) {
        nativeLoadCerts(certSrc);
    }

    public native static void nativeLoadCerts(String oTrustedserverpath);

    /**
     * The native int value is widened to long.
     */
    public synchronized static long getSocketTimeout() throws IOException {
        return nativeGetSocketTimeout();
    }

    private native static int nativeGetSocketTimeout() throws IOException;

    public synchronized static void setSocketTimeout(int timeout) throws IOException {
        nativeSetSocketTimeout(timeout);
    }

    private native static void nativeSetSocketTimeout(int timeout) throws IOException;

    public synchronized static void enableDebugTracers(boolean debugTracerEnable) {
        nativeEnableDebugTracers(debugTracerEnable);
    }

    private native static void nativeEnableDebugTracers(boolean debugTracerEnable);

    /** Call with "true" to enforce strict X509 certificates */
    public synchronized static void enforceStrictX509(boolean enforce) {
        nativeEnforceStrictX509(enforce);
    }

    /** Call with "true" to restrict the elliptic curves used */
    public synchronized static void restrictEllipticCurves(boolean restrict) {
        nativeRestrictEllipticCurves(restrict);
    }

    private native static void nativeRestrictEllipticCurves(boolean responseFlag);

    private native static void nativeEnforceStrictX509(boolean responseFlag);

    /**
     * OpenSSL library version
     * 
     * @return OpenSSL library version
     */
    private native static long versionOpenssl();

    /**
     * OpenSSL FIPS module library version
     * 
     * @return FIPS library version
     */
    private native static long versionFipsModule();

    /**
     * Generate OpenSSL and FIPS versions' string
     * 
     * @return OpenSSL and, if present, FIPS module version string
     */
    public synchronized static String getOpenSslVersionString() {
        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append("OpenSSL: ").append(formatVersionString(versionOpenssl()));
        // Zero means no FIPS module, so only the OpenSSL part is returned.
        long fipsVersion = versionFipsModule();
        if (fipsVersion != 0) {
            versionBuilder.append(" FIPS: ").append(formatVersionString(fipsVersion));
        }
        return versionBuilder.toString();
    }

    /**
     * Example: 0x1000207fL gives "1.0.2g": the fields are 1, 0 and 2, the patch field is 7, which
     * becomes 'g', and the low nibble 0xf marks a release, so there is no beta suffix. 0x10100001L
     * gives "1.1.0-beta1".
     */
    private static String formatVersionString(long version) {
        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append((version >> 28) & 0xf)
                .append('.').append((version >> 20) & 0xff) // major.minor
                .append('.').append((version >> 12) & 0xff); // maintenance
        int patch = (int) (version >> 4) & 0xff;
        if (patch > 0) {
            // Patch 1 becomes 'a' (97), patch 2 becomes 'b', and so on.
            patch += 96; // to lower-case alpha
            versionBuilder.append((char) patch);
        }
        int beta = (int) (version & 0xf); // beta number (from lower nibble)
        if (beta != 0xf) {
            versionBuilder.append("-beta").append(beta);
        }
        return versionBuilder.toString();
    }
}
