/*
 * Static pass-throughs that take the WebView as first argument and call loadDataWithBaseURL,
 * loadUrl or setWebViewClient on it with the remaining arguments unchanged.
 */
package com.valmelix.transformer.wrapper;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebView calls of the wrapped app */
public final class WebViewHelper {

    private WebViewHelper() {}

    /**
     * Argument order matches the platform method, so a call can be swapped one for one.
     */
    public static void loadDataWithBaseUrlCompat(WebView webView, String baseUrl, String data, String mimeType,
            String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public static void loadUrlCompat(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void setWebViewClientCompat(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
