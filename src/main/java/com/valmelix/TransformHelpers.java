package com.valmelix;

import android.content.pm.PackageItemInfo;

/**
 * Masks and restores the package names held in package items, as AuthorityRewriter does for
 * uris. The names are not masked in this build, so each item comes back unchanged.
 */
public final class TransformHelpers {

    private TransformHelpers() {}

    public static PackageItemInfo restorePackageItemInfo(PackageItemInfo info) {
        return info;
    }

    public static PackageItemInfo maskPackageItemInfo(PackageItemInfo info) {
        return info;
    }

    public static String restoreString(String value) {
        return value;
    }
}
