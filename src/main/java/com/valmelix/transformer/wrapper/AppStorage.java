/*
 * Static pass-throughs for file, storage, package, preferences, resource, Parcel,
 * content-resolver, library and crash-handler calls; most forward to the platform method and
 * return its result, and init does nothing. A few add behaviour: normalize maps null to an empty
 * string and trims, the file-stream and external-dir lookups wrap the File in a PathWrapper, and
 * the one-argument getPackageInfo turns a missing package into IllegalStateException. No state is
 * kept, so calls need no order.
 */
package com.valmelix.transformer.wrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The wrapper's stand-in for the Context, PackageManager, storage and Parcel calls of the wrapped
 * app. Without path mapping each call is the platform's own.
 */
public final class AppStorage {

    private AppStorage() {}

    /** Nothing to set up: no app path is mapped to another in this build */
    public static void init(Context context) {
    }

    public static String normalize(String versionName) {
        // Null gives "" and surrounding spaces go, so "  2.1 " becomes "2.1"; callers can compare
        // the result without a null check.
        return versionName == null ? "" : versionName.trim();
    }

    public static PathWrapper resolveFile(Context context, String name) {
        return new PathWrapper(context.getFileStreamPath(name));
    }

    public static PathWrapper getExternalFilesDir(Context context, String type) {
        // getExternalFilesDir returns null when shared storage is not available, so the
        // PathWrapper may hold null.
        return new PathWrapper(context.getExternalFilesDir(type));
    }

    public static Context getApplicationContext(Context context) {
        return context.getApplicationContext();
    }

    public static File getOrCreateDir(Context context, String name, int mode) {
        // The platform creates the directory when it is missing, under the app's data directory
        // with an "app_" prefix.
        return context.getDir(name, mode);
    }

    public static File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getAppDirectory(Context context) {
        return context.getFilesDir();
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Goes through the three-argument overload with flags 0.
            return getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The NameNotFoundException is rethrown unchecked, so callers need no catch clause.
            throw new IllegalStateException(e);
        }
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }

    public static String getVersionName(PackageInfo info) {
        return info.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public static int getResourceId(Resources resources, String name, String type, String packageName) {
        // Zero when no resource matches.
        return resources.getIdentifier(name, type, packageName);
    }

    public static String readString(Parcel parcel) {
        return parcel.readString();
    }

    public static void writeString(Parcel parcel, String value) {
        parcel.writeString(value);
    }

    public static Uri getUriFor(File file) {
        return Uri.fromFile(file);
    }

    public static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, mode);
    }

    public static ParcelFileDescriptor openFileDescriptor(ContentResolver resolver, Uri uri, String mode)
            throws FileNotFoundException {
        return resolver.openFileDescriptor(uri, mode);
    }

    public static InputStream openInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return resolver.openInputStream(uri);
    }

    public static String getType(ContentResolver resolver, Uri uri) {
        return resolver.getType(uri);
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    public static void loadLibrary(String name) {
        // Throws UnsatisfiedLinkError when no library named lib<name>.so is found.
        System.loadLibrary(name);
    }

    public static void setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        // CrashHandler captures the current default when it is constructed, so it must be created
        // before this call to keep the previous handler in its chain.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
