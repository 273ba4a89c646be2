package com.cymelia.mobileprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cymelia.XrxSecurity.SecurityHelper;

import java.util.UUID;

/**
 * Facilitates handling of Google Cloud Messaging service by the push notification service.
 */
public class PushNotificationManager extends ApiRequest {

    /**
     * Process-wide cache of the device ID, shared by every instance. It is filled on the first
     * getDeviceId call and kept for the life of the process.
     */
    private static String cachedDeviceId = null;
    private Activity activity;

    /**
     * Initializes a manager object.
     * @param activity The activity that requires push notification services.
     * @param config Configuration; a copy is kept and pointed at the push notification service.
     * @throws Exception Thrown when Google Play Services is not available on the device.
     */
    public PushNotificationManager(Activity activity, PrintItem2 config) throws Exception {
        super(config);
        this.activity = activity;
        // When Google Play Services is unavailable, no copy of the config is made and construction
        // fails.
        if (buildUserAgent()) {
            deviceInfo = (PrintItem2) config.clone();
        }
        else {
            throw new Exception("Google Play Services Unavailable");
        }
        // This must follow the clone, because resolveServiceUrl reads the logging flag from
        // deviceInfo.
        String serverUrl = resolveServiceUrl(this.activity);
        // Name and label of the copied config both become the push service URL. The caller's
        // config object is not modified here.
        deviceInfo.setName(serverUrl);
        deviceInfo.setLabel(serverUrl);
    }

    /**
     * Prefers the URL supplied by SecurityHelper. When that is null, builds
     * "<push_notification_service_url>/<push_notification_service_name>" from string resources, so
     * both resources must exist.
     */
    private String resolveServiceUrl(Context context) throws Resources.NotFoundException {
        String serviceUrl = new SecurityHelper(activity).getPushServiceUrl();
        if (serviceUrl == null)
        {
            serviceUrl = String.format("%s/%s",
                    getStringResource(activity, "push_notification_service_url"),
                    getStringResource(activity, "push_notification_service_name"));
        }
        if (deviceInfo.isLoggingEnabled()) {
            Logger.i("XPNSManager", " svc_url=" + serviceUrl);
        }

        return serviceUrl;
    }

    private String getStringResource(Context context, String name) throws
            Resources.NotFoundException {
        // The resource is resolved by name at run time. A misspelled or missing name only shows up
        // when this runs.
        int resId = AppStorage.getResourceId(context.getResources(), name, "string", AppStorage.getPackageName(context));
        return context.getString(resId);
    }

    /**
     * Forwards the registration info to the server.
     * @param authToken Authorization token.
     * @param userIdentifier User identifier.
     */
    public void registerWithServer(String authToken, String userIdentifier) {
        // A stored registration ID marks the device as already registered, so repeated calls do
        // not register again.
        if (getRegistrationId(activity) == null)
        {
            new RegisterDeviceTask(deviceInfo, userIdentifier, getDeviceId(activity), authToken)
                    .execute(AppStorage.getApplicationContext(activity));
        }
    }

    /**
     * Removes the registration info from the server.
     * @param authToken Authorization token.
     * @param userIdentifier User identifier.
     */
    public void unregisterFromServer(String authToken, String userIdentifier) {
        // Does nothing unless a registration ID is stored. UnregisterDeviceTask clears that ID
        // first.
        if (getRegistrationId(activity) != null)
        {
            new UnregisterDeviceTask(deviceInfo, userIdentifier, getDeviceId(activity), authToken)
                    .execute(activity);
        }
    }
    
    /**
     * Registration ID and device ID share this private preferences file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return AppStorage.getSharedPreferences(context, "xpns_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Saves the registration identifier.
     * @param context Context instance.
     * @param registrationId The ID string.
     */
    public static synchronized void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Passing null removes the key, so getRegistrationId returns null again afterwards.
        if (registrationId != null)
        {
            editor.putString("GCM_REGISTRATION_ID", registrationId);
        }
        else
        {
            editor.remove("GCM_REGISTRATION_ID");
        }
        // commit writes synchronously, so the value is on disk before the lock is released.
        editor.commit();
    }
    
    /**
     * Gets the registration identifier.
     * @param context Context instance.
     * @return The ID string.
     */
    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString("GCM_REGISTRATION_ID", null);
    }
    
    /**
     * Gets the device's unique ID.
     * Generates a new GUID if none exists.
     * @param context Context instance.
     * @return The ID string.
     */
    public static synchronized String getDeviceId(Context context) {
        // Generated once and persisted, so later launches reuse the same ID.
        if (cachedDeviceId == null)
        {
            SharedPreferences prefs = getPreferences(context);
            cachedDeviceId = prefs.getString("DEV_UNIQUE_ID", null);
            if (cachedDeviceId == null)
            {
                cachedDeviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DEV_UNIQUE_ID", cachedDeviceId);
                editor.commit();
            }
        }
        
        return cachedDeviceId;
    }

    /**
     * Checks whether Google Play Services is available, showing an error dialog if the user can
     * recover from the error.
     */
    private boolean buildUserAgent()
    {
        // Returns false on any non-success code. Recoverable errors show a dialog with request
        // code 9000, whose result goes to the activity's onActivityResult.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000);
                errDialog.show();
            }
            else
            {
                Logger.e("XPNSManager","This device is not supported by Google Play Services.");
            }
            return false;
        }
        return true;
    }
}
