/*
 * Static pass-throughs that create and fill ContentProviderOperation builders for contacts
 * batches, each forwarding straight to the platform call with its arguments unchanged.
 */
package com.valmelix.transformer.wrapper;

import android.content.ContentProviderOperation;
import android.net.Uri;

/** ContentProviderOperation builders of the wrapped app's contacts calls */
public final class ContactsContractWrappers {

    private ContactsContractWrappers() {}

    public static ContentProviderOperation.Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    /**
     * Returns whatever the platform withValue returns, so the call can stand in a chain of builder
     * calls as before.
     */
    public static ContentProviderOperation.Builder withValue(ContentProviderOperation.Builder builder, String key,
            Object value) {
        return builder.withValue(key, value);
    }
}
