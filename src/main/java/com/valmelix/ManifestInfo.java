/*
 * Looks up the app's provider declarations through the package manager of
 * LockSmithWrapper.appContext, which must be set before any call. The permission getters find the
 * provider by its class, while isContactDirectory finds it by authority.
 */
package com.valmelix;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.valmelix.locksmith.LockSmithWrapper;

/**
 * What the app's manifest declares for its content providers.
 */
public final class ManifestInfo {

    private ManifestInfo() {}

    public static String getReadPermission(ContentProvider provider) {
        // A provider class not declared in the manifest gives null rather than an exception,
        // through getProviderInfo.
        ProviderInfo info = getProviderInfo(provider.getClass());
        return info != null ? info.readPermission : null;
    }

    public static String getWritePermission(ContentProvider provider) {
        ProviderInfo info = getProviderInfo(provider.getClass());
        return info != null ? info.writePermission : null;
    }

    /** True when the provider declared for the authority is this class and is a contact directory. */
    public static boolean isContactDirectory(Class<?> providerClass, String authority) {
        // GET_META_DATA is needed for metaData to be filled; with flags 0 the ContactDirectory
        // flag would never be read.
        ProviderInfo info = LockSmithWrapper.appContext.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // An authority declared by another class, or one that resolves to nothing, gives false.
        return info != null && providerClass.getName().equals(info.name)
                && info.metaData != null && info.metaData.getBoolean("android.content.ContactDirectory");
    }

    private static ProviderInfo getProviderInfo(Class<?> providerClass) {
        try {
            return LockSmithWrapper.appContext.getPackageManager().getProviderInfo(
                    new ComponentName(LockSmithWrapper.appContext, providerClass), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
