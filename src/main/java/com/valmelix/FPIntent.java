/*
 * Subclass of Intent with the same four constructors, plus static methods that each forward to one
 * platform call for starting activities and services, binding, results, data and extras, parcels,
 * receivers, pending intents and choosers. The hooks prepareIntent, packIntent and restoreAction
 * hand back their argument unchanged and onPackageChanged does nothing, so an intent reaches the
 * platform exactly as the caller built it. No method reads or writes shared state, so the calls
 * need no particular order.
 */
package com.valmelix;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The wrapper's Intent, and the intent-taking platform calls of the wrapped app. No package or
 * action names are masked in this build, so each call is the platform's own.
 */
public class FPIntent extends Intent {

	/** Packages of the host mounted read-only (VFS only) */
	public static boolean readOnlyPackagesEnabled;

	/** Keys of the bundle the host writes for each intent of a shortcut */
	public enum Key {
		ACTION, PACKAGE, EXTRAS, CATEGORIES, FLAGS, DATA, TYPE, COMPONENT_PACKAGE, COMPONENT_CLASS;

		/**
		 * The key string is the constant's own name, so Key.COMPONENT_CLASS.key() returns
		 * "COMPONENT_CLASS"; renaming a constant changes the string looked up in the bundle.
		 */
		public String key() {
			return name();
		}
	}

	public FPIntent() {
		super();
	}

	public FPIntent(String action) {
		super(action);
	}

	public FPIntent(String action, Uri uri) {
		super(action, uri);
	}

	public FPIntent(Context context, Class<?> cls) {
		super(context, cls);
	}

	/** The intent when some activity handles it, else null */
	public static Intent resolveIntent(PackageManager pm, Intent intent) {
		// Flags 0 leave out MATCH_DEFAULT_ONLY, so an activity without the DEFAULT category still
		// counts as a match; on a match the same intent object is returned, not a copy.
		return pm.resolveActivity(intent, 0) != null ? intent : null;
	}

	public static Intent prepareIntent(Intent intent) {
		return intent;
	}

	/**
	 * Both pm and masked are ignored; the argument itself is returned.
	 */
	public static Intent packIntent(PackageManager pm, Intent intent, boolean masked) {
		return intent;
	}

	public static String restoreAction(String action) {
		return action;
	}

	public static void onPackageChanged(String packageName) {
	}

	public static void startActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}

	public static void startActivity(Fragment fragment, Intent intent) {
		fragment.startActivity(intent);
	}

	public static void startActivityWithOptions(Context context, Intent intent, Bundle options) {
		context.startActivity(intent, options);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResultWithOptions(Activity activity, Intent intent, int requestCode, Bundle options) {
		activity.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Null when no service matches the intent.
	 */
	public static ComponentName startService(Context context, Intent intent) {
		return context.startService(intent);
	}

	public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
		return context.bindService(intent, connection, flags);
	}

	public static void unbindService(Context context, ServiceConnection connection) {
		context.unbindService(connection);
	}

	public static void setResult(Activity activity, int resultCode, Intent data) {
		activity.setResult(resultCode, data);
	}

	public static Uri getDataUri(Intent intent) {
		return intent.getData();
	}

	public static void setDataUri(Intent intent, Uri uri) {
		intent.setData(uri);
	}

	public static void setActionCompat(Intent intent, String action) {
		intent.setAction(action);
	}

	public static void addFileExtra(Intent intent, Uri uri) {
		// EXTRA_STREAM is the constant inherited from Intent; a second call replaces the earlier
		// uri.
		intent.putExtra(EXTRA_STREAM, uri);
	}

	public static Object getExtra(Bundle bundle, String key) {
		// Null when the key is absent.
		return bundle.getParcelable(key);
	}

	public static String readExtra(Intent intent, int flags) {
		// Returns the whole intent as a string, not one extra; for example, URI_INTENT_SCHEME as
		// flags gives an "intent:" string.
		return intent.toUri(flags);
	}

	public static Parcelable readParcelable(Parcel parcel, ClassLoader loader) {
		return parcel.readParcelable(loader);
	}

	public static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
		parcel.writeParcelable(value, flags);
	}

	/** registerReceiver */
	public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// Returns the current sticky broadcast matching the filter, or null when there is none.
		return context.registerReceiver(receiver, filter);
	}

	/** PendingIntent.getActivity */
	public static PendingIntent a(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

	/** Intent.createChooser */
	public static Intent a(Intent target, String title) {
		return createChooser(target, title);
	}

	/** setComponent, returning the intent */
	public static Intent a(Intent intent, ComponentName component) {
		// setComponent returns the intent itself, so calls can be chained.
		return intent.setComponent(component);
	}
}
