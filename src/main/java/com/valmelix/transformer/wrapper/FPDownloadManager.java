package com.valmelix.transformer.wrapper;

import android.content.ContentResolver;

/**
 * The download service handed to the wrapped app for "download": the resolver and package name
 * its downloads are made with.
 */
public class FPDownloadManager {

    private final ContentResolver resolver;
    private final String packageName;

    public FPDownloadManager(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }
}
