/*
 * Static pass-throughs that take the resolver as first argument and forward the rest unchanged, so
 * results and exceptions are those of ContentResolver itself.
 */
package com.valmelix.transformer.wrapper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/** ContentResolver calls of the wrapped app */
public final class ContentResolverWrappers {

    private ContentResolverWrappers() {}

    /**
     * The batch runs against the provider named by authority; RemoteException and
     * OperationApplicationException reach the caller as the resolver throws them.
     */
    public static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        return resolver.applyBatch(authority, operations);
    }

    /**
     * The cursor may be null, as the platform query allows; the caller owns it and must close it.
     */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
