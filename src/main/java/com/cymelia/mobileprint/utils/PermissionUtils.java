/*
 * Helpers for Android runtime permissions: checking whether one is granted, requesting one from a
 * fragment or an activity, and building a dialog that sends the user to the app's system settings
 * page. When the platform says a rationale is due, the activity request first records false under
 * a per-permission key in a dedicated preferences file. Only seven permissions have such a key;
 * any other is requested without recording anything.
 */
package com.cymelia.mobileprint.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;

public class PermissionUtils {

	// Both branches request the permission the same way
	public static void requestPermission(Fragment fragment, final String permission, final int requestCode) {
		if (fragment.shouldShowRequestPermissionRationale(permission)) {
    		fragment.requestPermissions(new String[] {permission}, requestCode);
    	} else {
			fragment.requestPermissions(new String[] { permission }, requestCode);
        }
	}
	
	public static boolean isPermissionMissing(Context context, String permission) {
		// True for any state other than granted.
		return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
	}

	// When a rationale should be shown, a false flag is stored in our own
	// permission preferences under the permission's key before requesting.
	public static void requestPermission(Activity activity, String permission, int requestCode) {
    	if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
    		String settingString = getPermissionRationale(permission, activity);
    		if (settingString != null) {
	    		// The preferences file name comes from a string resource and is opened in private
	    		// mode; commit writes synchronously, so the flag is stored before the request
	    		// starts.
	    		SharedPreferences prefs = AppStorage.getSharedPreferences(activity, activity.getString(R.string.permission_prefs), Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putBoolean(settingString, false);
	    		editor.commit();
    		}
    		// The outcome is delivered to the activity's onRequestPermissionsResult under the same
    		// requestCode.
    		ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
    	} else {
    		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    	}
	}

	private static String getPermissionRationale(String permission, Activity activity) {
		String settingString = null;
		// Keys come from string resources; any permission outside these seven yields null, and the
		// caller then skips the preference write.
		if (permission.equals(Manifest.permission.CAMERA)) {
    		settingString = activity.getString(R.string.camera_nsa);
    	} else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
    		settingString = activity.getString(R.string.read_contacts_nsa);
    	} else if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
    		settingString = activity.getString(R.string.write_contacts_nsa);
    	} else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
    		settingString = activity.getString(R.string.location_nsa);
    	} else if (permission.equals(Manifest.permission.CALL_PHONE)) {
    		settingString = activity.getString(R.string.phone_nsa);
    	} else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
    		settingString = activity.getString(R.string.read_storage_nsa);
    	} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		settingString = activity.getString(R.string.write_storage_nsa);
    	}
		return settingString;
	}

	public static boolean isPermanentlyDenied(Activity activity, String permission) {
		boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		// Simply the negation of the rationale flag, so it is true whenever the platform advises
		// showing no rationale.
		return !shouldShow;
    }

	public static AlertDialog createSettingsDialog(final Context context, String negativeText, String positiveText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.SDE_ALLOW_PERMISSION);
		// positiveText is shown as the dialog message; the title and both button labels come from
		// string resources.
		builder.setMessage(positiveText);
		builder.setPositiveButton(R.string.SDE_GO_TO_APP, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new FPIntent();
				// Targets the system's app details screen; the package: URI names this app, so
				// settings open on its own page.
				FPIntent.setActionCompat(intent, "android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.addCategory("android.intent.category.DEFAULT");
				FPIntent.setDataUri(intent, Uri.parse("package:" + AppStorage.getPackageName(context)));
				LockSmithWrapper.startActivityCompat(context, intent);

			}
		});
		builder.setNegativeButton(R.string.SDE_NOT_NOW, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing leaves the permission state unchanged.
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
