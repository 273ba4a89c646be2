package com.valmelix.transformer.wrapper;

/**
 * Build switches of the wrapper's native layer (JNIUtils reads them once). Each switch needs the
 * host's native libraries, which this build does not load, so all are off.
 */
public final class WebViewLoader {

    private WebViewLoader() {}

    public static boolean isLoadDisabled() {
        return false;
    }

    public static boolean isInstallDisabled() {
        return false;
    }

    public static boolean isSupported() {
        return false;
    }

    public static boolean isWebViewEnabled() {
        return false;
    }

    public static boolean isTransformRequired() {
        return false;
    }

    public static boolean isPreloadEnabled() {
        return false;
    }

    public static boolean isMultiProcess() {
        return false;
    }
}
