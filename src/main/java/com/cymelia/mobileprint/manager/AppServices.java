package com.cymelia.mobileprint.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.utils.AppState;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: messages, keyboard, dates, file names and icons, storage folders and
 * preferences.
 */
public class AppServices {
    private static final String TAG = FPReflect.getSimpleName(AppServices.class);

    /** Which printers or jobs a list shows. */
    public enum ListFilter {
        Home, Local, Private, Public
    }

    /** The workflow an upload belongs to. */
    public enum ProgressInfo {
        UploadAndPrint
    }

    public static boolean debugEnabled = true;

    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private static Context serviceContext;

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showFormattedMessage(Context context, int resId, String[] args) {
        showMessage(context, context.getString(resId, (Object[]) args));
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.SDE_OK, null).show();
    }

    public static void showMessageDialog(Context context, String message) {
        showMessageDialog(context, context.getString(R.string.SDE_ERROR), message);
    }

    public static void showMessageDialog(Context context, int resId) {
        showMessageDialog(context, context.getString(resId));
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void setDateFormat(DateFormat format) {
        dateFormat = format;
    }

    public static void setTimeFormat(DateFormat format) {
        timeFormat = format;
    }

    /**
     * Date and time in the formats the app set at start, or the default medium format before.
     */
    public static String formatDate(Date date) {
        if (dateFormat == null || timeFormat == null) {
            return DateFormat.getDateTimeInstance().format(date);
        }
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /** The text after the last dot, or "" when there is none. */
    public static String getFileExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** The name without its folder and extension. */
    public static String getFileTitle(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** The icon name for a file: its extension in lower case, or "unknown". */
    public static String getFileIconName(String fileName) {
        String ext = getFileExtension(fileName).toLowerCase(Locale.ENGLISH);
        return ext.length() == 0 ? "unknown" : ext;
    }

    /** The drawable ic_doc_&lt;icon name&gt;, or ic_doc_unknown when the app has none. */
    public static int getFileIcon(String iconName) {
        try {
            return R.drawable.class.getField("ic_doc_" + String.valueOf(iconName).toLowerCase(Locale.ENGLISH)).getInt(null);
        } catch (Exception e) {
            return R.drawable.ic_doc_unknown;
        }
    }

    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static String getExtensionFromMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Where received and captured files are kept. */
    public static String getStorageDirPath() {
        return folder("storage").getPath();
    }

    public static String getTempDir() {
        return folder("temp").getPath();
    }

    public static String getUploadDirPath() {
        return folder("uploads").getPath();
    }

    public static boolean isUploadDirAvailable() {
        return folder("uploads").isDirectory();
    }

    public static String getAttachmentDirectory(Context context) {
        return AppStorage.getOrCreateDir(context, "attachments", Context.MODE_PRIVATE).getPath();
    }

    /**
     * Copies left in the upload folder belong to uploads a previous run did not finish; no job
     * waits for them any more, so they are removed.
     */
    public static void restoreUploads(List<? extends File> files) {
        for (File file : files) {
            if (!file.delete()) {
                Logger.w(TAG, "unable to remove " + file.getName());
            }
        }
    }

    private static PathWrapper folder(String name) {
        PathWrapper dir = new PathWrapper(AppStorage.getAppDirectory(serviceContext != null ? serviceContext : getInstance()), name);
        dir.mkdirs();
        return dir;
    }

    public static void saveStringPreference(Context context, String key, String value) {
        PreferencesManager.getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setFlag(Context context, String key, boolean value) {
        PreferencesManager.getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static MobilePrintApplication getApplication(Context context) {
        return (MobilePrintApplication) AppStorage.getApplicationContext(context);
    }

    private static MobilePrintApplication getInstance() {
        return AppState.getInstance().getApp();
    }

    /** The context the device screens run the helpers in, between start and stop. */
    public static void start(Context context) {
        serviceContext = context;
    }

    public static void stop() {
        serviceContext = null;
    }

    public static boolean isValidPhoneNumber(String number) {
        return number != null && PhoneNumberUtils.isGlobalPhoneNumber(number.replaceAll("[\\s()-]", ""));
    }

    /** True when another app can open the file, to print it from there. */
    public static boolean canPrintWithNativeApplication(Activity activity, String path) {
        return viewIntent(new PathWrapper(path)).resolveActivity(activity.getPackageManager()) != null;
    }

    /** A local file is printed from a copy in storage. */
    public static boolean canPrintLocalFile() {
        return isStorageAvailable();
    }

    public static void openWithNativeApplication(Activity activity, PathWrapper file) {
        activity.startActivity(viewIntent(file));
    }

    private static Intent viewIntent(PathWrapper file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(AppStorage.getUriFor(file), getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Route from one point to another in a maps app; wrapped, the route opens in the browser
     * inside the managed container instead.
     */
    public static Intent buildDirectionsIntent(double fromLat, double fromLon, double toLat, double toLon, boolean wrapped) {
        String url = String.format(Locale.US, "https://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", fromLat, fromLon, toLat, toLon);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!wrapped) {
            intent.setPackage("com.google.android.apps.maps");
        }
        return intent;
    }
}
