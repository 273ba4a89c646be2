/*
 * Builds explicit intents for the login, print-job, site-map and device-detail screens and starts
 * them through LockSmithWrapper, so callers only pass an activity and the data each screen needs.
 * Each method fills a new FPIntent with the extras its target reads by string key, sets any launch
 * flags, and starts it. All but startLoginWithData start for a result with a fixed request code,
 * which the calling activity must match in its result handler. The class holds no state.
 */
package com.cymelia.mobileprint.manager;

import android.app.Activity;
import android.content.Intent;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.XrxSecurity.XSLoginActivity;
import com.cymelia.mobileprint.LocalPrinterDetailsActivity;
import com.cymelia.mobileprint.PrintJobActivity;
import com.cymelia.mobileprint.PrinterDetailsActivity;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.SiteDetailsActivity;
import com.cymelia.mobileprint.SiteDeviceListActivity;
import com.cymelia.mobileprint.SiteMapActivity;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteInfo;

import java.util.ArrayList;

/**
 * Class to hide intent launching logic.
 */
public class IntentLauncher {
    /**
     * Starts the login screen for a result under request code 108. CLEAR_TOP together with
     * SINGLE_TOP reuses a login activity already on the stack instead of stacking a second one.
     * The app id, the display name from resources and the server URL read from SecurityHelper are
     * passed as extras.
     */
    public static void startLogin(Activity context) {
        Intent intent = new FPIntent(context, XSLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String xAppId = "YOUR_APP_ID";
        intent.putExtra("app_id", xAppId);
        String appName = context.getString(R.string.SDE_WELCOME_PRINT_PORTAL);
        intent.putExtra("app_name", appName);
        SecurityHelper helper = new SecurityHelper(context);
        String authServerUrl = helper.getServerUrl();
        intent.putExtra("xs_server_url", authServerUrl);
        LockSmithWrapper.startActivityForResultCompat(context, intent, 108);
    }

    /**
     * Passes the same extras as startLogin, plus the caller's data under "_login_intent_data". The
     * launch goes through the context from AppStorage.getApplicationContext rather than the
     * activity, and without a result, so nothing comes back to the caller. NEW_TASK is what
     * Android needs to start an activity from a context that is not an activity.
     */
    public static void startLoginWithData(Activity context, String data) {
        Intent intent = new FPIntent(context, XSLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        String xAppId = "YOUR_APP_ID";
        intent.putExtra("app_id", xAppId);
        String appName = context.getString(R.string.SDE_WELCOME_PRINT_PORTAL);
        intent.putExtra("app_name", appName);
        SecurityHelper helper = new SecurityHelper(context);
        String authServerUrl = helper.getServerUrl();
        intent.putExtra("xs_server_url", authServerUrl);
        intent.putExtra("_login_intent_data", data);
        LockSmithWrapper.startActivityCompat(AppStorage.getApplicationContext(context), intent);
    }

    /**
     * Opens the print-job screen for a new upload, passing the file's absolute path and its length
     * in bytes. Request code 116 is shared with startPrintJobWithId, so one result branch handles
     * both. SINGLE_TOP alone reuses a print-job screen already on top without clearing activities
     * above it.
     */
    public static void startPrintJob(Activity context, final PathWrapper file) {
        Intent intent = new FPIntent(context, PrintJobActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("_new_job", file.getAbsolutePath());
        intent.putExtra("_new_job_size", file.length());
        LockSmithWrapper.startActivityForResultCompat(context, intent, 116);
    }

    /**
     * Reopens an existing job by id with the given part ids. Unlike startPrintJob it adds
     * CLEAR_TOP, so any activities above an existing print-job screen are closed.
     */
    public static void startPrintJobWithId(Activity context, int jobId, ArrayList<String> jobParts) {
        Intent intent = new FPIntent(context, PrintJobActivity.class);
        intent.putExtra("_job_id", jobId);
        intent.putExtra("_job_parts", jobParts);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LockSmithWrapper.startActivityForResultCompat(context, intent, 116);
    }

    /**
     * The site is stored under the caller-supplied key, so the map screen must read it with the
     * same key.
     */
    public static void showSiteMap(Activity activity, String key, SiteInfo site) {
        Intent intent = new FPIntent(activity, SiteMapActivity.class);
        intent.putExtra(key, site);
        LockSmithWrapper.startActivityForResultCompat(activity, intent, 131);
    }

    /**
     * Picks the details screen from the device's type and casts the device to the matching model
     * class, so an object reporting a type must be that subclass or the cast fails. Every branch
     * passes select_device_mode and uses request code 114. A type that matches none of the four
     * branches starts nothing.
     */
    public static void openDeviceDetails(Activity activity, DisplayableDevice selectedDevice, boolean selectDeviceMode) {
        if (selectedDevice.getType() == DisplayableDevice.DeviceType.Device) {
            Intent intent = new FPIntent(activity, PrinterDetailsActivity.class);
            intent.putExtra("device", (Device) selectedDevice);
            intent.putExtra("select_device_mode", selectDeviceMode);
            LockSmithWrapper.startActivityForResultCompat(activity, intent, 114);
        } else if (selectedDevice.getType() == DisplayableDevice.DeviceType.PublicPrintSite) {
            Intent intent = new FPIntent(activity, SiteDetailsActivity.class);
            // Only this branch passes the site info from getSiteInfo rather than the device object
            // itself.
            intent.putExtra("public_site", selectedDevice.getSiteInfo());
            intent.putExtra("select_device_mode", selectDeviceMode);
            LockSmithWrapper.startActivityForResultCompat(activity, intent, 114);
        } else if (selectedDevice.getType() == DisplayableDevice.DeviceType.XPRSite) {
            Intent intent = new FPIntent(activity, SiteDeviceListActivity.class);
            intent.putExtra("printers_site", (Site) selectedDevice);
            intent.putExtra("select_device_mode", selectDeviceMode);
            LockSmithWrapper.startActivityForResultCompat(activity, intent, 114);
        } else if (selectedDevice.getType() == DisplayableDevice.DeviceType.Local) {
            Intent intent = new FPIntent(activity, LocalPrinterDetailsActivity.class);
            intent.putExtra("localdevice", (LocalDevice) selectedDevice);
            intent.putExtra("select_device_mode", selectDeviceMode);
            LockSmithWrapper.startActivityForResultCompat(activity, intent, 114);
        }
    }
}
