/*
 * Gates a wrapped Android app on a key obtained from the com.valmelix.locksmith key provider.
 * initialize checks package signatures, the license flag and the access-key permission, loads the
 * key, copies and loads native libraries and registers the event and package receivers. The
 * redirected start-activity, system-service and provider calls resolve intents through FPIntent
 * and rewrite URIs through AuthorityRewriter before the platform sees them. The nested KeyGated
 * classes and FPApplication test the shared static state (hasValidKey, providersEnabled, the
 * KeyManager key) before letting an app callback run, and hold back callbacks that arrive without
 * a key until runDelayedOnCreates or a later lifecycle call finds one. initialize has to run first
 * because most methods read appContext; shutdown clears it and marks the receivers for
 * re-registration.
 */
package com.valmelix.locksmith;

import android.accessibilityservice.AccessibilityService;
import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.support.multidex.MultiDex;
import android.test.AndroidTestCase;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valmelix.AuthorityRewriter;
import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.ManifestInfo;
import com.valmelix.TransformHelpers;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.CrashHandler;
import com.valmelix.logger.Logger;
import com.valmelix.logger.RemoteLogger;
import com.valmelix.transformer.annotations.ReplacesCallIfExists;
import com.valmelix.transformer.wrapper.AccountBinders;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.ClipboardWrappers;
import com.valmelix.transformer.wrapper.EncryptedFileHelper;
import com.valmelix.transformer.wrapper.FPDownloadManager;
import com.valmelix.transformer.wrapper.FileCreator;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.valmelix.transformer.wrapper.StorageSetup;
import com.valmelix.transformer.wrapper.WebViewLoader;
import com.valmelix.util.IoUtils;
import com.elrero.opensslwrapper.CryptoProvider;
import com.elrero.opensslwrapper.SSLProvider;
import com.samsung.android.content.clipboard.SemClipboardManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import unnamed.ActivityPackageHook;
import unnamed.ContextDelegateHook;
import unnamed.LegacyContextMarker;
import unnamed.ProviderAttachHook;

/**
 * Wrapper class used by the wrapped code: redirects its calls, performs the
 * LockSmith checks, obtains the key from the key provider and gates the app
 * components until the key is available.
 */
public final class LockSmithWrapper 
{

	private static final String TAG = "LockSmithWrapper";

	/** System property set once the wrapper is initialized */
	public static final String WRAPPED_PROPERTY = "com.elrero.wrapped";

	public static final String ACTION_MASTER_KEY = "com.valmelix.locksmith.MasterKey";
	
	/** Extra added to the password dialog intent and name of the wipe marker file */
	public static final String ACTION_WIPE = "com.valmelix.locksmith.WIPE";

	public static final String ACTION_CHANGE_PASSWORD = "com.valmelix.locksmith.CHANGE_PASSWORD";
	
	/** Broadcast sent when the MDM client may not be started directly */
	public static final String ACTION_LAUNCH_GREENZONE = "valmelix.android.intent.action.LAUNCH_GREENZONE";
	
	/** Extra carrying the label of the wrapped application */
	public static final String EXTRA_APPLICATION_NAME = "com.valmelix.locksmith.APPLICATION_NAME";

	/** Broadcast sent by gated services when no key is available */
	public static final String ACTION_REQUEST_LOGIN = "valmelix.request_login";
	
	/** Permission required for LockSmith broadcasts */
	public static final String PERMISSION_ACCESS_KEY = "com.valmelix.locksmith.permission.ACCESS_KEY";
	
	public static final String PERMISSION_TRAMPOLINE = "com.valmelix.locksmith.permission.TRAMPOLINE";

	public static final String PERMISSION_MANAGE_DOCUMENTS = "com.valmelix.locksmith.permission.MANAGE_DOCUMENTS";
	
	/** Extra holding the activity to start after login */
	public static final String EXTRA_START_ACTIVITY = "StartActivity";
	
	/** Extra telling the password dialog whether to validate the license */
	public static final String EXTRA_VALIDATE_LICENSE = "ValidateLicense";
	
	/** Extra holding the package name for the license check */
	public static final String EXTRA_VALIDATE_LICENSE_PACKAGE = "ValidateLicensePackageName";
	
	/** MDM client activity name */
	public static final String MDM_MAIN_ACTIVITY  = "com.elrero.MIClientMain";
	
	/** Activity name of the other MDM clients */
	public static final String MDM_START_ACTIVITY = "com.elrero.polaris.manager.ui.StartActivity";
	
	/** Extra passed as true when starting the MDM client */
	public static final String EXTRA_LOAD_MDM_ZONE = "load_mi_zone";
	
	/** Base URI of the key provider */
	public static final String KEY_PROVIDER_URI_PREFIX = "content://com.valmelix.key/";
	
	/** Path used to get the key without heartbeat */
	public static final String NO_HB_PATH = "nohb/";
	
	/** Path used to get the cached key */
	public static final String CACHED_PATH = "cached/";
	
	/** Path used to get the key together with the license check */
	public static final String VALIDATE_LICENSE_PATH = "validateLicense/";
	
	/** Authority used to push usage statistics to the MDM client */
	public static final String ANALYTICS_AUTHORITY = "com.valmelix.mdm.appanalytics";
	
	/** Authority of the configuration provider */
	public static final String CONFIG_AUTHORITY = "com.valmelix.config";
	
	/** Broadcast sent when the app configuration changed */
	public static final String ACTION_CONFIG_UPDATED = "com.elrero.CONFIG_UPDATED";
	
	/** Wrapper API version sent to the key provider */
	public static final long API_VERSION = 1090L;
	
	public static final long SCHEMA_VERSION = 1L;

	public static final int LONG_TIMEOUT_MS = 360000;
	public static final int SHORT_TIMEOUT_MS = 30000;
	
	/** Returns the version of the wrapper */
	public static final Uri WRAPPER_VERSION_URI = Uri.parse("content://com.valmelix.key/wrapperversion");
	/**
	 * Queried by getNativeWrapperVersion, which reads the version from column 0 of the first row.
	 */
	public static final Uri NATIVE_WRAPPER_VERSION_URI = Uri.parse("content://com.valmelix.key/nativewrapperversion");

	/**
	 * logSession inserts one row of session statistics at this URI.
	 */
	public static final Uri ANALYTICS_URI = Uri.parse("content://" + ANALYTICS_AUTHORITY);

	public static final Uri TUNNELING_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/tunneling");
	/**
	 * RETIRE_IN_PROGRESS, LOCKSMITH_VALID, TRACE_LOGGING, IGNORE_AUTO_LOCK and VERIFY_MDM_PACKAGE
	 * are read through queryPackageFlag, which sends a package name as the only projection entry
	 * and treats a boolean string of true in column 0 as set.
	 */
	public static final Uri RETIRE_IN_PROGRESS_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/retireInProgress");
	public static final Uri LOCKSMITH_VALID_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/isLockSmithValid");
	public static final Uri INNER_TUNNEL_CERT_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/innerTunnelCert");
	public static final Uri ES_CERT_AUTH_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/esCertAuthServices");
	public static final Uri TRACE_LOGGING_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/isTraceLoggingEnabled");
	public static final Uri IGNORE_AUTO_LOCK_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/ignoreAutoLockAllowed");
	public static final Uri VERIFY_MDM_PACKAGE_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/verifyMDMClientPackage");
	public static final Uri APP_CONFIG_URI = Uri.parse("content://" + CONFIG_AUTHORITY + "/appConfig");

	/**
	 * Library provider: resolveLibraryFile asks with the library name and package name and reads
	 * path, URI, length and modification time, while loadNativeLibrary before Marshmallow asks
	 * with the name only and reads just the path.
	 */
	public static final Uri LIBRARY_URI = Uri.parse("content://com.valmelix.library");

	private LockSmithWrapper() {}

	/**
	 * Returns false, so initialize always sets WRAPPED_PROPERTY.
	 */
	public static boolean isNativeDisabled() {
		return false;
	}

	/**
	 * Returns true, so every config-updated broadcast refreshes the HTTP tunnel config.
	 */
	public static boolean isTunnelEnabled() {
		return true;
	}

	/**
	 * Reflects the last policy read by readScreenCapturePolicy; it stays true until a key-provider
	 * cursor says capture is blocked.
	 */
	public static boolean isScreenCaptureAllowed() {
		return screenCapturePolicyInit;
	}

	/**
	 * Returns false, so queryKeyProvider never adds the validateLicense path, the password dialog
	 * gets false for EXTRA_VALIDATE_LICENSE, and the column-count check in loadKey never fires.
	 */
	public static boolean isLicenseValidationRequired() { return false; }

	/**
	 * Returns false, so KeyGatedContentProvider.attachInfo holds back every provider that finds no
	 * key, whatever its class name.
	 */
	public static boolean isMonoBypassEnabled() { return false; }

	/** Request Code to identify acquireKey Activity invocation */
	public static final int PASSWORD_REQUEST_CODE = 0xFF01;

	/**
	 * Modes for showMdmPromptOrToast. The password dialog also returns them as result codes, which
	 * KeyGatedActivity.onActivityResult passes back into showMdmPrompt. Only MARKET changes the
	 * intent that is built; WARN and BROWSER both start the MDM client activity.
	 */
	public static final int TOAST_MODE_WARN = 2, TOAST_MODE_MARKET = 3, TOAST_MODE_BROWSER = 4;
	
	
	/** Context of the wrapped application */
	public static volatile Context appContext;
	/**
	 * Created lazily by postDelayed on the main looper of appContext, so appContext must be set
	 * before the first delayed task is posted.
	 */
	public static volatile Handler mainHandler;
	/**
	 * Files under getFileStreamPath: version holds the app versionName and versionVFS the native
	 * mode, both written by writeVersionFiles; enctest is the marker probed by
	 * isEncryptionTestMissing.
	 */
	private static final String VERSION_FILE = "version";
	private static final String VERSION_VFS_FILE = "versionVFS";
	private static final String ENCTEST_FILE = "enctest";
	/**
	 * Name resolved through AppStorage when the native enctest file reads nothing; whether it
	 * exists decides if selfClearOnce clears app data.
	 */
	public static final String ENC_TEST_FILE_NAME = ".ac_enctest";
	
	/**
	 * Created in initialize only after the gnustl_shared and logging libraries are loaded.
	 */
	public static RemoteLogger remoteLogger;
	
	/**
	 * Set by FPApplication once the app's onCreate ran with a key; invokeApplicationOnCreate skips
	 * the call while it is true, and FPApplication forwards configuration changes only when it is
	 * set.
	 */
	public static volatile boolean applicationCreated;
	/**
	 * Set by FPApplication.onCreate or setApplication; invokeApplicationOnCreate uses it to run
	 * the app's onCreate from the first gated component that finds a key.
	 */
	public static volatile Application application;
	
	/** Set while the password dialog was started for a result */
	public static volatile boolean promptPending;
	
	/** Activity that last showed the password dialog */
	public static volatile WeakReference lastPromptActivity;
	
	/**
	 * Result of checkKeyValidity: true only after the signature, license and permission checks
	 * passed, and cleared again in initialize when the first key load fails. Every gated component
	 * tests it first.
	 */
	public static volatile boolean hasValidKey;
	/**
	 * Gate for document and content provider calls. checkKeyValidity resets it to false, and while
	 * it is false each gated provider operation returns null, 0 or false without running the app's
	 * code.
	 */
	public static volatile boolean providersEnabled;
	
	/**
	 * Message set by checkKeyValidity when the signature or license check fails; ensureKeyOrBlock
	 * shows it and falls back to a fixed text when it is null.
	 */
	public static volatile String keyError;
	/**
	 * True from the start of checkKeyValidity until all its checks pass; ensureKeyOrBlock blocks
	 * activities while it is true and hasValidKey is false.
	 */
	public static volatile boolean keyPending;
	
	/**
	 * Set when loadKey reported a key error for an activity; acquireKey then shows no password
	 * dialog until a later loadKey gets past the error checks and clears it.
	 */
	private static boolean promptSkipped;
	
	/**
	 * Set at the end of initNativeLayer; loadKey hands the key to the native layer only once it is
	 * true.
	 */
	public static volatile boolean nativeLoaded;
	
	/**
	 * Cached by queryKeyProvider on first use; it stays null when the lookup fails, and the
	 * projection then carries nulls for name and versions.
	 */
	public static volatile PackageInfo packageInfo;
	
	/** Set once the MDM client has been started */
	public static volatile boolean mdmLaunched;
	
	/** Receives and handles all Lock Smith events */
	private static LockSmithEventReceiver wipeReceiver;
	
	/** Receives and handles all Package events */
	private static PackageChangeReceiver packageReceiver;
	
	/**
	 * Guards registerReceivers and unregisterReceivers so each receiver is registered at most once
	 * and unregistered only while registered.
	 */
	private static boolean receiversRegistered;
	
	/** Set by shutdown so that a later initialize registers the receivers again */
	private static boolean needsReinit;
	
	/**
	 * Set under selfClearLock the first time selfClearOnce runs, so the encryption-test check and
	 * any data clear happen at most once per process.
	 */
	private static boolean selfClearDone;

	/**
	 * Screen capture allowed flag; it starts true and is rewritten by readScreenCapturePolicy from
	 * each key-provider cursor.
	 */
	private static boolean screenCapturePolicyInit = true;

	/**
	 * True only while runDelayedOnCreates replays held-back providers; the gated provider onCreate
	 * then skips its key check and runs the app's code directly.
	 */
	@SuppressFBWarnings(value = "MS_PKGPROTECT", justification = "runningDelayedOnCreates needs to be public in order to be accessible from generated wrappers")
	public static boolean runningDelayedOnCreates;

	/**
	 * Lock for the once-only block in selfClearOnce, separate from the class monitor used by the
	 * synchronized static methods.
	 */
	private static Object selfClearLock = new Object();
	/**
	 * Set by the first initialize; later calls only re-register receivers after shutdown.
	 */
	private static boolean initStarted;
	/**
	 * Maps a library name to its copied File; filled by resolveLibraryFile and read by
	 * loadNativeLibrary on Marshmallow and later. A failed copy stores null under the name.
	 */
	private static HashMap loadedLibraries = new HashMap();
	/**
	 * Camera output URI grants made by the start-for-result methods, kept until revokeOutputGrant
	 * finds the same activity class and request code.
	 */
	private static UriGrantTracker uriGrants = new UriGrantTracker();
	/**
	 * Providers whose attach or create was held back for lack of a key, in arrival order; drained
	 * by runDelayedOnCreates.
	 */
	private static List delayedProviders = new ArrayList();

	/**
	 * Column names of the analytics row inserted by logSession.
	 */
	private static final String KEY_PACKAGE_NAME = "packageName";
	private static final String KEY_SESSION_DURATION = "sessionDurationSecs";
	private static final String KEY_SESSION_START = "sessionStartTimeStr";
	private static final String KEY_TIMEZONE_OFFSET = "timezoneOffsetMins";
	private static final String KEY_HTTP_TRAFFIC = "httpTrafficBytes";

	/**
	 * Extra added to camera capture intents; it carries the resolved file path of the output URI.
	 */
	private static final String EXTRA_OUTPUT_PATH = "com.valmelix.locksmith.output";

	/**
	 * Boolean string cache for isIgnoreAutoLock; null means not yet asked, and a config-updated
	 * broadcast resets it to null.
	 */
	private static String cachedIgnoreAutoLock;
	
	/**
	 * Called with true from onResume (when not finishing) and onActivityResult, and with false
	 * from onPause and onStop. True clears promptPending; in both cases lastPromptActivity is
	 * dropped when no prompt is pending, which lets acquireKey show the dialog again for the same
	 * activity class. Example: onPause with promptPending true keeps the reference, and the
	 * following onResume clears both.
	 */
	public static void updatePromptState(boolean wakePw) 
	{
	    promptPending = wakePw 
	    	? false 
	    	: promptPending;
	    
	    lastPromptActivity = promptPending 
	    	? lastPromptActivity 
	    	: null;
	}

	/**
	 * Shows the LockSmith password dialog for the given activity.
	 * 
	 * @param activity
	 *            activity asking for the key
	 * @param force
	 *            restart the activity after login and finish it now
	 */
	public static synchronized void acquireKey(Activity activity, boolean force) 
	{
	    // A null activity is ignored: nothing is shown or recorded.
	    if(activity == null)
	    {
	        return;
	    }
	    
	    // Set by loadKey after a key error, so no password dialog competes with the MDM prompt
	    // already shown.
	    if(promptSkipped) 
	    {
	        Logger.d(TAG, "Skipping promptForPassword, presumably because there's some error.");
	        return;
	    }
	    
	    // The check compares classes, not instances: a new instance of the same activity class is
	    // also blocked until updatePromptState clears lastPromptActivity.
	    if(lastPromptActivity != null 
	    	&& lastPromptActivity.get() != null) 
	    {
	        Activity last = (Activity) lastPromptActivity.get();
	        if(last != null && last.getClass() == activity.getClass()) 
	        {
	            // The same activity asking again right away means the dialog did not reach the user
	            Logger.d(TAG, "promptForPassword called with same activity multiple times recently.");
	            return;
	        }
	    }

		Intent intent = new Intent();
		// The dialog runs in the com.valmelix.locksmith package; the wipe extras are added only
		// when the wipe marker file exists.
		intent.setComponent(new ComponentName("com.valmelix.locksmith", "com.valmelix.locksmith.PasswordDialog"));
		attachWipeExtras(appContext, intent);

		// In force mode the activity's own intent is edited so the dialog can relaunch it after
		// login: the component is pinned, the launcher category and NEW_TASK flag are removed, and
		// the packed intent travels as EXTRA_START_ACTIVITY. proto is the object getIntent
		// returns, so the activity's intent itself is changed.
		if (force) 
		{
			Intent proto = activity.getIntent();
			
			proto.setComponent(activity.getComponentName());
			
			proto.removeCategory(Intent.CATEGORY_LAUNCHER);
			
			proto.setFlags(proto.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Activity to start after a successful login
			intent.putExtra(EXTRA_START_ACTIVITY, FPIntent.packIntent(activity.getPackageManager(), proto, false));
		}

		intent.putExtra(EXTRA_VALIDATE_LICENSE, isLicenseValidationRequired());
		intent.putExtra(EXTRA_VALIDATE_LICENSE_PACKAGE, appContext.getPackageName());

		// promptPending is true only on the result path, where onActivityResult later calls
		// updatePromptState(true) to clear it.
		promptPending = force ? false : true;
		
		// Force mode starts the dialog without a result and finishes the caller, relying on
		// EXTRA_START_ACTIVITY to bring it back.
		if (force) 
		{
			FPIntent.startActivity(activity, intent);
			
			activity.finish();
		}
		else 
		{
			// The result is handled by onActivityResult of KeyGatedActivity
			FPIntent.startActivityForResult(activity, intent, PASSWORD_REQUEST_CODE);
		}

		// Recorded in both modes, so a second call from the same activity class is suppressed
		// until updatePromptState drops the reference.
		lastPromptActivity = new WeakReference(activity);
		
		Logger.d(TAG, "acquireKey showing password dialog");
	}

	/**
	 * Clears the keys held by KeyManager in this process only; broadcastForgetKey also tells the
	 * other receivers.
	 */
	public static void forgetKey() {
		LockSmithHelper.KeyManager.clearKeys();
	}

	public static void broadcastForgetKey(Context context) 
	{
		forgetKey();
		
		// The action string equals LockSmithEventReceiver.ACTION_FORGET_KEY, so this process's own
		// receiver gets it too. With no packageNames or killProcess extras, every receiving app
		// clears its keys and none kills itself.
		context.sendBroadcast(
			new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY"),
			PERMISSION_ACCESS_KEY);
	}
	
	/**
	 * Exits through System.exit with status 0.
	 */
	static void exitProcess(Activity activity, boolean complete) 
	{
		System.exit(0);
	}
	
	/**
	 * Reads the screen capture policy from the key provider
	 */
	public static void refreshScreenCapturePolicy()
	{
		// Uses the plain key URI (heartbeat on, no cache, no license path) and takes the policy
		// from the first row.
		Cursor cursor = queryKeyProvider(false, true, false);
		cursor.moveToFirst();
		
		readScreenCapturePolicy(cursor);
		cursor.close();
	}
	
	/**
	 * Column 2 holds a boolean string where true means capture is blocked; a cursor with two or
	 * fewer columns has no such column and leaves capture allowed. Example: a row of key, error
	 * and "true" sets the flag to false, so applySecureFlag adds FLAG_SECURE.
	 */
	public static void readScreenCapturePolicy(Cursor cursor) {
		// Column has not been defined
		if(cursor.getColumnCount() <= 2)
		{
			screenCapturePolicyInit = true;
		}
		else
		{
			screenCapturePolicyInit = Boolean.parseBoolean(cursor.getString(2)) 
					? false 
					: true;
		}
	}

	/**
	 * Delegates to KeyManager.fetchKey(false), while isKeyAvailable and the gated components call
	 * fetchKey(true).
	 */
	public static byte[] getKeyBytes() 
	{
		return LockSmithHelper.KeyManager.fetchKey(false);
	}
	
	/**
	 * Asks the translation provider's get_string path with the key passed as the selection string.
	 * Returns column 0 of the first row, or null when the cursor is null or empty.
	 */
	public static String translateString(String key) 
	{
		Uri uri = Uri.parse("content://com.valmelix.translation/" + "get_string");

		Cursor c = appContext.getContentResolver().query(uri, new String[] {}, key, new String[] {}, "");
		String ret = null;
		
		if (c == null)
		{
			Logger.e("FPTranslation", "Received null cursor");
		}
		else if (c.getCount() == 0)
		{
			Logger.e("FPTranslation", "Received empty cursor");
		}
		else 
		{
			c.moveToFirst();
			ret = c.getString(0);
		}
		if (c != null)
		{
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Asks the translation provider's show_toast path for the key; the cursor is only closed and
	 * nothing is read from it.
	 */
	public static void showTranslatedToast(String key) 
	{
		Uri uri = Uri.parse("content://com.valmelix.translation/" + "show_toast");
		Cursor c = appContext.getContentResolver().query(uri, new String[] {}, key, new String[] {}, "");
		if (c != null)
		{
			c.close();
		}
	}

	/**
	 * LockSmith events are accepted only from senders holding PERMISSION_ACCESS_KEY; package
	 * events carry the package name in a package: data URI, hence the scheme filter. initialize
	 * calls this on first run and again after shutdown.
	 */
	public static synchronized void registerReceivers(Context context) {
		if (receiversRegistered) {
			return;
		}
		
		// The filter uses the receiver's own ACTION_WIPE, which is a different string from the
		// outer ACTION_WIPE that names the marker file.
		IntentFilter intentFilter = new IntentFilter(LockSmithEventReceiver.ACTION_WIPE);
		
		intentFilter.addAction(LockSmithEventReceiver.ACTION_FORGET_KEY);
		intentFilter.addAction(LockSmithEventReceiver.ACTION_KEY_AVAILABLE);
		intentFilter.addAction(ACTION_CONFIG_UPDATED);
		
		wipeReceiver = new LockSmithEventReceiver();
		context.registerReceiver(wipeReceiver, intentFilter, PERMISSION_ACCESS_KEY, null);

		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		packageReceiver = new PackageChangeReceiver();
		context.registerReceiver(packageReceiver, filter);
		receiversRegistered = true;
	}
	
	/**
	 * Does nothing unless registerReceivers ran since the last unregister; shutdown calls it with
	 * appContext before clearing that field.
	 */
	public static synchronized void unregisterReceivers(Context context) {
		if (receiversRegistered) 
		{
			context.unregisterReceiver(wipeReceiver);
			context.unregisterReceiver(packageReceiver);
			receiversRegistered = false;
		}
	}

	/**
	 * Adds the wipe flag and the app label only when the wipe marker file exists in filesDir;
	 * otherwise the intent is left as it is.
	 */
	private static void attachWipeExtras(Context context, Intent target) {
		if (!hasWipeFlag(context)) 
		{
			return;
		}
		
		target.putExtra(ACTION_WIPE, true);
		
		target.putExtra(EXTRA_APPLICATION_NAME, context.getApplicationInfo()
			.loadLabel(context.getPackageManager()).toString());
	}

	public static boolean hasWipeFlag(Context context) 
	{
		// The marker is created by LockSmithEventReceiver when a wipe broadcast arrives.
		return getWipeFile(context).exists();
	}
	
	/**
	 * Broadcasts the receiver's ACTION_WIPE to holders of PERMISSION_ACCESS_KEY; each receiving
	 * app, including this process when its receiver is registered, writes its marker file and
	 * kills its own process.
	 */
	public static void wipeDevice(Context context) 
	{
		Logger.d(TAG, "Will wipe device");

		Intent wipeIntent = new Intent();
		wipeIntent.setAction(LockSmithEventReceiver.ACTION_WIPE);
		
		context.sendBroadcast(wipeIntent, PERMISSION_ACCESS_KEY);
	}

	/**
	 * The file is named after the outer ACTION_WIPE string and lives in filesDir; its existence is
	 * the persisted wipe flag.
	 */
	private static File getWipeFile(Context context) {
		File result = new File(context.getFilesDir(), ACTION_WIPE);
		return result;
	}

	private static Cursor queryKeyProvider(boolean useCache, boolean includeHB, boolean validateLicense) {

		// Filled once into the static field; a lookup failure is only printed and leaves it null,
		// so the next call tries again.
		if (packageInfo == null) 
		{
			try 
			{
				packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		}

		Uri key = Uri.parse(KEY_PROVIDER_URI_PREFIX + (includeHB ? "" : NO_HB_PATH) + (useCache ? CACHED_PATH : "")
				+ (validateLicense ? VALIDATE_LICENSE_PATH : ""));
		
		// The projection carries request data rather than column names: the wrapper API version
		// (1090), then package name, versionName and versionCode as a string.
		String[] projection = { Long.toString(API_VERSION),
			packageInfo != null 
				? packageInfo.packageName : null,
			packageInfo != null ? packageInfo.versionName : null,
			packageInfo != null ? Integer.toString(packageInfo.versionCode) : null };

		return appContext.getContentResolver().query(key, projection, null, null, null);
	}

	public static void showMdmPrompt(Context context, String message, int toastMode) 
	{
		showMdmPromptOrToast(context, message, toastMode, true);
	}

	/**
	 * With allowMdmLaunch false it only shows the message and kills the process after 2 s.
	 * Otherwise it picks the first installed package from a fixed list of MDM clients, using the
	 * last entry when none is found, then opens either its store page (MARKET) or its client
	 * activity with EXTRA_LOAD_MDM_ZONE, shows the message and schedules a kill.
	 */
	public static void showMdmPromptOrToast(Context context, String message, int toastMode, boolean allowMdmLaunch) 
	{
		if (!allowMdmLaunch)
		{
			if (message != null)
			{
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}

			killProcessAfter(2000L);

			return;
		}

		Intent intent = null;
		
		PackageManager packageManager = context.getPackageManager();

		// Each failed lookup moves on to the next candidate; the last candidate is used without a
		// lookup.
		String mdmPackage = "com.elrero";
		try 
		{
			packageManager.getApplicationInfo(mdmPackage
					, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			mdmPackage = "de.telekom.mdm";
			try 
			{
				packageManager.getApplicationInfo(mdmPackage, 0);
			} catch (PackageManager.NameNotFoundException e2) {
				mdmPackage = "com.elrero.vodafone.MIClient";
				try 
				{
					packageManager.getApplicationInfo(mdmPackage, 0);
				} catch (PackageManager.NameNotFoundException e3) {
					mdmPackage = "com.elrero.anyware.android";
				}
			}
		}
		
		if (toastMode == TOAST_MODE_MARKET) 
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + mdmPackage));
		}
		else 
		{
			intent = new Intent();
			
			intent.setClassName(mdmPackage,
				mdmPackage == "com.elrero" ? MDM_MAIN_ACTIVITY : MDM_START_ACTIVITY);
			
			intent.putExtra(EXTRA_LOAD_MDM_ZONE, true);
		}
		
		// A start from a non-activity context needs a new task.
		addNewTaskFlag(context, intent);
		
		try {
			// mdmLaunched makes the launch, toast and kill happen once per process; later calls do
			// nothing on this path.
			if (!mdmLaunched) 
			{
				FPIntent.startActivity(context, intent);

				if (message != null) 
				{
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
				
				mdmLaunched = true;
				
				killProcessAfter(2000L);
			}
		} catch (ActivityNotFoundException e) {
			// A missing client gets a toast; in MARKET mode the same intent is retried with the
			// store's web URL so a browser can open it. Either way the process is killed after 2
			// s.
			if (toastMode != TOAST_MODE_MARKET) 
			{
				Toast.makeText(context, "Could not find MDM client, please contact administrator.", Toast.LENGTH_LONG)
						.show();
			}
			else 
			{
				intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + mdmPackage));

				try 
				{
					FPIntent.startActivity(context, intent);
				}
				catch (ActivityNotFoundException ex) 
				{
					Logger.d(TAG, "Unable to start browser activity");
				}
			}
			killProcessAfter(2000L);
		} catch (SecurityException e) {
			// When the client activity may not be started from here, the locksmith side is asked
			// by broadcast to launch it; no kill is scheduled on this path.
			context.sendBroadcast(new Intent(ACTION_LAUNCH_GREENZONE), PERMISSION_ACCESS_KEY);
		}
	}

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
	 */
	private static Intent addNewTaskFlag(final Context context, final Intent intent) 
	{
		if (!(context instanceof Activity))
		{
			intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}
	
	/*
	 * Returns the version of the native wrapper, -1 if it is not available.
	 */
	public static int getNativeWrapperVersion() 
	{
		// -1 stays when the cursor is null or empty; the cursor is dumped to the log before column
		// 0 of the first row is read.
		int rc = -1;

		Cursor cursor = appContext.getContentResolver().query(NATIVE_WRAPPER_VERSION_URI, null, null, null, null);

		if (null != cursor) 
		{
			DatabaseUtils.dumpCursor(cursor);
			if (cursor.moveToNext()) 
			{
				rc = cursor.getInt(0);
			}
			cursor.close();
		}
		return rc;
	}

	/**
	 * Queries the key provider, applies the screen capture policy from the same row, and turns a
	 * non-null error column into InvalidKeyException. The key in column 0 is Base64 without line
	 * wrapping and is decoded to bytes; a null column gives a null key. Returns null without
	 * querying when appContext is null.
	 */
	public static synchronized byte[] loadKey(Activity activity, boolean useCache, boolean includeHB) throws InvalidKeyException {
		byte[] key = null;

		if (appContext != null) 
		{
			Cursor cursor = queryKeyProvider(useCache, includeHB, isLicenseValidationRequired());

			// Column 0 carries the Base64 key and column 1 an error text; a non-null error wins
			// even when a key is present.
			cursor.moveToFirst();
			int columnCount = cursor.getColumnCount();
			String keyValue = cursor.getString(0);
			String keyError = cursor.getString(1);
			
			readScreenCapturePolicy(cursor);
			
			cursor.close();

			if (keyError != null)
			{
				// With an activity, the MDM prompt is shown, promptSkipped stops acquireKey from
				// opening the password dialog over it, and the activity finishes; without one, as
				// from initialize or loadNativeComponents, only the exception reports the error.
				if (activity != null) 
				{
					showMdmPrompt(activity, keyError, TOAST_MODE_WARN);
					promptSkipped = true;
					activity.finish();
				}
				
				throw new InvalidKeyException(keyError);
			}

			// The VFS mode needs API 14 or later; older devices get a toast and a kill instead of
			// an MDM launch.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && JNIUtils.USE_VFS)
			{
				if (activity != null) 
				{
					showMdmPromptOrToast(activity, translateString("require_4.0_toast"), TOAST_MODE_WARN, false);
					activity.finish();
				}
				
				throw new InvalidKeyException(translateString("require_4.0_toast"));
			}
			
			// A key provider without the license column is too old for the license check
			if (isLicenseValidationRequired() && columnCount < 4)
			{
				showMdmPrompt(activity, "Incompatible \"Secure Apps Manger\" version. Please contact your administrator.", TOAST_MODE_WARN);
				activity.finish();
				keyValue = null;
			}
			
			// Reached only without an error, so a successful load allows the password dialog
			// again.
			promptSkipped = false;

			if (keyValue != null)
			{
				key = Base64.decode(keyValue, Base64.NO_WRAP);
			}
			
			// With function patching, the native layer loaded and install not disabled, the
			// decoded key is also passed to JNIUtils.initKey; a false return aborts with
			// RuntimeException.
			if (nativeLoaded && JNIUtils.USE_FUNCTION_PATCHING && !WebViewLoader.isInstallDisabled()
					&& key != null && !JNIUtils.initKey(key, key.length)) {
				throw new RuntimeException("Unable to set native key");
			}
		}

		return key;
	}

	/**
	 * Inserts one analytics row: package, duration (passed in as secondsIdle), start time as a
	 * string, the local timezone offset in minutes and the traffic byte count.
	 */
	public static void logSession(long secondsIdle, long startOfSession, int networkTraffic) {
		ContentValues sessionInfo = new ContentValues();
		
		sessionInfo.put(KEY_PACKAGE_NAME, appContext.getPackageName());
		sessionInfo.put(KEY_SESSION_DURATION, secondsIdle);
		sessionInfo.put(KEY_SESSION_START, String.valueOf(startOfSession));
		sessionInfo.put(KEY_TIMEZONE_OFFSET, getTimezoneOffsetMinutes());
		sessionInfo.put(KEY_HTTP_TRAFFIC, networkTraffic);
		
		appContext.getContentResolver().insert(ANALYTICS_URI, sessionInfo);
	}

	/**
	 * Offset of the default zone at the current instant, so daylight saving is included, converted
	 * from milliseconds to minutes. Example: UTC+5:30 gives 19800000 ms, which is 330 minutes.
	 */
	private static int getTimezoneOffsetMinutes() {
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getOffset(new Date().getTime()) / 1000 / 60;
	}
	
	/**
	 * On Honeycomb and later, FLAG_SECURE follows the current policy in both directions, so a
	 * policy change takes effect on the next call; earlier versions are left alone. Called after a
	 * gated onCreate and on each gated onResume.
	 */
	public static void applySecureFlag(Window window) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			if (!isScreenCaptureAllowed()) {
				window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	/**
	 * Routes service names to wrappers: clipboard (API 14 and later) to the ClipboardServiceHelper
	 * service, unwrappedClipboard to the raw service with plain clipboard as fallback, clipboardEx
	 * (API 14 and later) and semclipboard to wrapped vendor services or null when absent, download
	 * to an FPDownloadManager, and any other name, including clipboard before API 14, to the plain
	 * system service.
	 */
	public static Object getService(Context context, String name) 
	{
		Object service;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && "clipboard"
				.equals(name)) 
		{
			service = ClipboardWrappers.ClipboardServiceHelper.getService(context);

		}
		else if("unwrappedClipboard".equals(name)) 
		{
			service = getSystemServiceFor(context, name);
			if(service == null)
			{
				service = getSystemServiceFor(context, "clipboard");
			}
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && "clipboardEx"
			.equals(name)) 
		{
			service = getSystemServiceFor(context, name);
			
			if(service == null)
			{
				Logger.e(TAG, "getSystemService(): Asking for " + name + " service on non-Samsung device?");
			} 
			else 
			{
				service = ClipboardWrappers.ClipboardCompat.wrapService(service);
			}
		}
		else if("semclipboard".equals(name))
		{
			SemClipboardManager manager = (SemClipboardManager) getSystemServiceFor(context, name);
			service = manager;
			if(service == null)
			{
				Logger.e(TAG, "getSystemService(): Asking for " + name + " service on non-Samsung device?");
			}
			else
			{
				// A service that already is a SemClipboardWrapper is returned without wrapping it
				// again.
				if (!(service instanceof ClipboardWrappers.SemClipboardWrapper)) {
					service = ClipboardWrappers.SemClipboardWrapper
							.wrap(manager);
				}
			}
		}
		else if ("download".equals(name)) {
			// The resolver and package name come through the ContextDelegateHook helpers, so a
			// hooked context supplies its own.
			ContentResolver contentResolverFor = getContentResolverFor(context);
			service = new FPDownloadManager(contentResolverFor, getPackageNameFor(context));
		} else {
			service = getSystemServiceFor(context, name);
		}
		return service;
	}

	/**
	 * Each intent is resolved against the context's package manager and prepared by FPIntent; the
	 * first one that ends up null aborts the whole batch with ActivityNotFoundException before any
	 * activity starts.
	 */
	public static void startActivities(Context context, Intent[] intents) 
	{
		Intent[] finalIntents = new Intent[intents.length];

		for (int i = 0; i < intents.length; i++) 
		{
			Intent converted = FPIntent.resolveIntent(
				getPackageManagerFor(context), intents[i]);
			
			finalIntents[i] = FPIntent.prepareIntent(converted);
			
			if (finalIntents[i] == null) 
			{
				throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
			}
		}

		startActivitiesForward(context, finalIntents);
	}

	/**
	 * Same all-or-nothing resolution as startActivities, then the batch starts with the options
	 * bundle.
	 */
	public static void startActivitiesWithOptions(Context context, Intent[] intents, Bundle options) 
	{
		Intent[] finalIntents = new Intent[intents.length];
		
		for (int i = 0; i < intents.length; i++) {
			Intent converted = FPIntent.resolveIntent(
				getPackageManagerFor(context),
				intents[i]);
			
			finalIntents[i] = FPIntent.prepareIntent(converted);
			
			if (finalIntents[i] == null) {
				throw new ActivityNotFoundException("No activity found to handle intent " + intents[i]);
			}
		}

		startActivitiesWithOptionsFor(context, finalIntents, options);
	}

	/**
	 * A null intent throws NullPointerException, and one that resolves to null throws
	 * ActivityNotFoundException before anything starts.
	 */
	public static void startActivity(Context context, Intent intent) {
		if (intent == null) {
			throw new NullPointerException();
		}
		
		Intent converted = FPIntent.resolveIntent(
			getPackageManagerFor(context),
			intent);
		
		if (converted == null) {
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}

		FPIntent.startActivity(context, FPIntent.prepareIntent(converted));
	}

	/**
	 * Same checks as startActivity, with the options bundle passed through.
	 */
	public static void startActivityWithOptions(Context context, Intent intent, Bundle options) 
	{
		if (intent == null) 
		{
			throw new NullPointerException();
		}
		
		Intent converted = FPIntent.resolveIntent(
			getPackageManagerFor(context),
			intent);
		
		if (converted == null) 
		{
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}

		FPIntent.startActivityWithOptions(context, FPIntent.prepareIntent(converted), options);
	}

	/**
	 * Only the fill-in intent is resolved and prepared; the IntentSender itself is passed
	 * unchanged, and a null fill-in is handed to prepareIntent as null.
	 */
	public static void startIntentSender(Context caller, IntentSender sender, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		caller.startIntentSender(
			sender,
			FPIntent.prepareIntent(
				fillInIntent != null
					? FPIntent.resolveIntent(caller.getPackageManager(), fillInIntent)
					: null),
			flagsMask,
			flagsValues,
			extraFlags);
	}

	public static void startIntentSenderWithOptions(
			Context caller,
			IntentSender sender,
			Intent fillInIntent,
			int flagsMask,
			int flagsValues,
			int extraFlags,
			Bundle options) throws IntentSender.SendIntentException {
		caller.startIntentSender(
			sender,
			FPIntent.prepareIntent(
				fillInIntent != null
					? FPIntent.resolveIntent(caller.getPackageManager(), fillInIntent)
					: null),
			flagsMask,
			flagsValues,
			extraFlags,
			options);
	}
	
	/**
	 * With VFS the native layer maps the absolute path to its real path; otherwise PathWrapper
	 * does the mapping. The caller logs a null result instead of adding the extra.
	 */
	private static String resolvePath(File file)
	{
		String path = null;
		
		if(JNIUtils.USE_VFS)
		{
			path = JNIUtils.getRealPath(file.getAbsolutePath());
		}
		else
		{
			path = new PathWrapper(file).getFile().getAbsolutePath();
		}
		
		return path;
	}
	
	/**
	 * For image or video capture intents whose EXTRA_OUTPUT is a content URI, rewrites the URI
	 * with AuthorityRewriter.forgeUri, adds its real file path as EXTRA_OUTPUT_PATH, and grants
	 * the intent's requested read and write flags on the rewritten URI to the explicit target
	 * package, recording the grant for revokeOutputGrant. Other actions and non-content outputs
	 * pass through unchanged.
	 */
	private static void grantCameraOutputPermission(Activity activity, Intent intent, 
		int requestCode)
	{
		
		// The action goes through FPIntent.restoreAction before it is compared with the MediaStore
		// actions.
		String intentAction = FPIntent.restoreAction(intent.getAction());
		
		// Capture intent extra output
		if(MediaStore.ACTION_IMAGE_CAPTURE
			.equals(intentAction)
		|| MediaStore.ACTION_VIDEO_CAPTURE
			.equals(intentAction)) 
		{
				Uri output = (Uri) intent.getParcelableExtra(
					MediaStore.EXTRA_OUTPUT);
				
				if(output != null
					&& 
					ContentResolver.SCHEME_CONTENT
						.equals(output.getScheme())) 
					{
						// Convert content:// URI so target package can understand
						Uri outputForged = AuthorityRewriter.forgeUri(output);
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputForged);
						
						// Pass the real path of the output file along
						File outFile = FileProviderHelper.getFileForUri(activity, outputForged);

						if(outFile != null)
						{
							String outputRealPath = resolvePath(outFile);
							
							if(outputRealPath != null)
							{
								intent.putExtra(EXTRA_OUTPUT_PATH, outputRealPath);
							}
							else
							{
								Logger.e(TAG, "can't get the real path for " + outFile.getAbsolutePath().toString());
							}
						}

						// Without an explicit component no grant is made and only an error is
						// logged.
						if(intent.getComponent() != null && 
							intent.getComponent().getPackageName() != null)
						{
							String targetPackage = intent.getComponent().getPackageName();
							
							// Grant the read/write permissions requested by the intent
							int modeFlags = intent.getFlags()
								& 
								(Intent.FLAG_GRANT_READ_URI_PERMISSION
								|
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							
							// Only the two grant bits of the intent flags count: with READ and
							// WRITE set the mode is 0x3, and with neither the grant is skipped.
							if (modeFlags != 0)
							{
								Logger.d(TAG, "granting permissions "
									+ Integer.toHexString(modeFlags)
									+ " to "
									+ targetPackage
									+ ", for uri: "
									+ outputForged.toString());

								activity.grantUriPermission(targetPackage, outputForged, modeFlags);
								uriGrants.recordGrant(activity, requestCode, outputForged, modeFlags);
							}
						}
						else
						{
							Logger.e(TAG, "getComponent or getPackageName is null");
						}
					}
		
		}
	}

	/**
	 * Called from KeyGatedActivity.onActivityResult for results other than the password dialog.
	 * Finds the first grant for the same activity class and request code, revokes its URI
	 * permissions and forgets it; resultCode and outputIntent are not read, so the grant is
	 * revoked whatever the capture's outcome.
	 */
	public static void revokeOutputGrant(Activity activity, int requestCode,
		int resultCode, Intent outputIntent) {
		UriGrantTracker.UriGrant grant = uriGrants.findGrant(activity, requestCode);
		
		// Revoke permissions
		if(grant!=null)
		{
			Uri uri = grant.uri;
			int modeFlags = grant.modeFlags;
			
			Logger.d(TAG, "revoking uri permissions: uri " + uri + ", modFlags = " + Integer.toHexString(modeFlags));
			activity.revokeUriPermission(uri, modeFlags);
			uriGrants.removeGrant(grant);
		}
	}

	/**
	 * Resolve, prepare, then grant the camera output permission on the prepared intent, so the
	 * grant targets the final component and is recorded under this requestCode.
	 */
	public static void startActivityForResult(
		Activity caller, Intent intent, int requestCode) 
	{
		Intent replaceIntent = FPIntent
			.resolveIntent(
				getActivityPackageManager(caller), intent);
		
		if (replaceIntent == null) 
		{
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		intent = FPIntent.prepareIntent(
			replaceIntent);
		
		grantCameraOutputPermission(caller,intent,requestCode);
		
		FPIntent.startActivityForResult(caller, intent, requestCode);
	}

	/**
	 * Same steps as startActivityForResult, with the options bundle forwarded.
	 */
	public static void startActivityForResultWithOptions(
		Activity caller,
		Intent intent,
		int requestCode,
		Bundle options) 
	{
		
		Intent replaceIntent = FPIntent.resolveIntent(getActivityPackageManager(caller
				),
			intent);
		
		if (replaceIntent == null) 
		{
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		intent = FPIntent.prepareIntent(
			replaceIntent);

		grantCameraOutputPermission(caller,intent,requestCode);
		FPIntent.startActivityForResultWithOptions(caller, intent, requestCode, options);
	}

	/**
	 * Resolves through the caller's plain package manager rather than the ActivityPackageHook one,
	 * and makes no camera output grant.
	 */
	public static void startActivityFromChild(
		Activity caller,
		Activity child,
		Intent intent,
		int requestCode) 
	{
		Intent replaceIntent = FPIntent.resolveIntent(caller
				.getPackageManager(), intent);
		
		if (replaceIntent == null) 
		{
			Logger.e(TAG, "");
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		intent = FPIntent.prepareIntent(replaceIntent);
					
		caller.startActivityFromChild(child, intent, requestCode);
	}

	public static void startActivityFromChildWithOptions(
		Activity caller,
		Activity child,
		Intent intent,
		int requestCode,
		Bundle options) 
	{
		Intent replaceIntent = FPIntent.resolveIntent(caller
				.getPackageManager(), intent);
		
		if (replaceIntent == null) 
		{
			throw new ActivityNotFoundException("No activity found to handle intent " + intent);
		}
		
		intent = FPIntent.prepareIntent(replaceIntent);
		
		caller.startActivityFromChild(child, intent, requestCode, options);
	}

	/**
	 * Returns false without starting anything when the intent does not resolve.
	 */
	public static boolean startActivityIfNeededKeyed(
		Activity activity,
		Intent intent,
		int requestCode) 
	{
		Intent replaceIntent = FPIntent.resolveIntent(
			activity.getPackageManager(),
			intent);
		
		if (replaceIntent == null)
		{
			return false;
		}

		return activity.startActivityIfNeeded(
			FPIntent.prepareIntent(				
				replaceIntent), 
			requestCode);
	}

	public static boolean startActivityIfNeededKeyedWithOptions(
		Activity activity,
		Intent intent,
		int requestCode,
		Bundle options) 
	{
		Intent replaceIntent = FPIntent.resolveIntent(
			activity.getPackageManager(),
			intent);
		
		if (replaceIntent == null)
		{
			return false;
		}
		
		return activity.startActivityIfNeeded(FPIntent
			.prepareIntent(replaceIntent), 
			requestCode, 
			options);
	}

	/**
	 * Only the fill-in intent is resolved and prepared, as in startIntentSender; requestCode
	 * precedes it in the platform call.
	 */
	public static void startIntentSenderForResult(
		Activity activity,
		IntentSender sender,
		int requestCode,
		Intent intent,
		int flagsMask,
		int flagsValues,
		int extraFlags)
			throws IntentSender.SendIntentException 
	{
		activity
			.startIntentSenderForResult(
				sender,
				requestCode,
				FPIntent.prepareIntent(
					intent != null ? FPIntent.resolveIntent(activity
						.getPackageManager(), intent) : null),
				flagsMask, flagsValues, extraFlags);
	}

	public static void startIntentSenderForResultWithOptions(
		Activity activity,
		IntentSender sender,
		int requestCode,
		Intent intent,
		int flagsMask,
		int flagsValues,
		int extraFlags,
		Bundle options)
			throws IntentSender.SendIntentException 
	{
		activity
			.startIntentSenderForResult(
				sender,
				requestCode,
				FPIntent.prepareIntent(
					intent != null 
						? FPIntent.resolveIntent(
							activity.getPackageManager(), intent) 
						: null),
					flagsMask,
					flagsValues,
					extraFlags, 
					options);
	}

	/**
	 * Child-activity variant: the fill-in intent is resolved through the caller's package manager.
	 */
	public static void startIntentSenderFromChild(
		Activity caller,
		Activity child,
		IntentSender sender,
		int requestCode,
		Intent fillInIntent,
		int flagsMask,
		int flagsValues,
		int extraFlags)
			throws IntentSender.SendIntentException 
	{
		caller
			.startIntentSenderFromChild(
				child,
				sender,
				requestCode,
				FPIntent.prepareIntent(
					fillInIntent != null 
						? FPIntent.resolveIntent(
							caller.getPackageManager(), fillInIntent) 
						: null),
				flagsMask,
				flagsValues,
				extraFlags);
	}

	public static void startIntentSenderFromChildWithOptions(
		Activity caller,
		Activity child,
		IntentSender sender,
		int requestCode,
		Intent fillInIntent,
		int flagsMask,
		int flagsValues,
		int extraFlags,
		Bundle options)
			throws IntentSender.SendIntentException 
	{
		caller
			.startIntentSenderFromChild(
				child,
				sender,
				requestCode,
				FPIntent.prepareIntent(
					fillInIntent != null 
						? FPIntent.resolveIntent(
							caller.getPackageManager(), fillInIntent) 
						: null),
				flagsMask,
				flagsValues,
				extraFlags,
				options);
	}

	/**
	 * Blocks only when hasValidKey is false and keyPending is true, that is after checkKeyValidity
	 * failed; it then shows the MDM prompt with keyError or a fixed fallback and returns false.
	 * Returns true in every other case, including before checkKeyValidity has run.
	 */
	public static boolean ensureKeyOrBlock(Activity context) 
	{
		boolean result = true;
		
		if (!(hasValidKey != true && keyPending == true))
		{
			return result;
		}
		
		result = false;
		
		String error = keyError;
		if (error == null)
			error = "Could not find \"Secure Apps Manager\". Please install or contact your administrator.";
		LockSmithWrapper.showMdmPrompt(context, error, LockSmithWrapper.TOAST_MODE_WARN);
		return result;
	}

	/**
	 * Direct call into the activity's persistable-state onCreate; KeyGatedActivity uses it to
	 * replay a deferred create that arrived with a PersistableBundle.
	 */
	public static void callOnCreate(Activity activity, Bundle savedInstanceState, PersistableBundle persistableState) 
	{
		activity.onCreate(savedInstanceState, persistableState);
	}

	public static void callOnPostCreate(Activity activity, Bundle savedInstanceState, PersistableBundle persistableState) 
	{
		activity.onPostCreate(savedInstanceState, persistableState);
	}
	
	/**
	 * Starts with no key, providers off and pending, and returns at the first failing check: the
	 * locksmith package must have exactly one signature, the app exactly one that
	 * SignatureVerifier accepts, the license flag must be set, the two packages' signatures must
	 * match, and PERMISSION_ACCESS_KEY must be declared by the locksmith package. A missing
	 * package ends silently in the starting state.
	 */
	public static void checkKeyValidity() {
		hasValidKey = false;
		providersEnabled = false;
		keyPending = true;

		try 
		{
			PackageManager packageManager = appContext.getPackageManager();

			PackageInfo lockSmithPkgInfo = packageManager.getPackageInfo("com.valmelix.locksmith", PackageManager.GET_SIGNATURES);

			// A wrong signature count here fails without setting keyError, so ensureKeyOrBlock
			// shows its fallback text.
			if (lockSmithPkgInfo.signatures.length != 1)
			{
				return;
			}
			
			PackageInfo appPackageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);

			// Only a single, verified signature is accepted for the app
			if (appPackageInfo.signatures.length != 1 || !SignatureVerifier.verifySignature(appContext, appPackageInfo.signatures[0])) 
			{
				keyError = "Cannot start \""
						+ packageManager.getApplicationLabel(appContext.getApplicationInfo())
						+ "\" since it is incorrectly signed. Please contact your administrator.";
				return;
			}

			if (!isLicenseValid())
			{
				keyError = translateString("locksmith_no_password");
				return;
			}

			// checkSignatures returns zero or more only on a match; a mismatch or an unknown
			// package leaves hasValidKey false without an error text.
			if (packageManager.checkSignatures(appContext.getPackageName(), "com.valmelix.locksmith") >= 0) 
			{
				PermissionInfo pi = packageManager.getPermissionInfo(LockSmithWrapper.PERMISSION_ACCESS_KEY, 0);

				// The access key permission is declared by LockSmith
				if (pi.packageName.equals("com.valmelix.locksmith")) 
				{
					// All security checks pass
					hasValidKey = true;
					keyPending = false;
					return;
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e1) {}
	}

	/**
	 * Kills this process on the main thread after the delay; the first call needs appContext to
	 * build the handler.
	 */
	public static void killProcessAfter(long millis) 
	{
		postDelayed(new Runnable() {

			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, millis);
	}

	/**
	 * The Handler is made on first use from the main looper of appContext and reused, so tasks run
	 * on the main thread whichever thread posts them.
	 */
	public static void postDelayed(Runnable str, long millis) 
	{
		if (mainHandler == null) 
		{
			mainHandler = new Handler(LockSmithWrapper.appContext.getMainLooper());
		}
		
		mainHandler.postDelayed(str, millis);
	}

	/**
	 * @return true if a different version had been recorded before. False otherwise.
	 */
	private static boolean writeVersionFiles() {
		// Returns true only when a different version was stored before. The same version returns
		// false without writing anything; no stored version writes both files and returns false.
		// Example: stored 2.0 and installed 2.1 rewrite both files and return true.
		boolean final_rc = false;
		
		try 
		{
			PackageInfo packageInfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);

			String version = AppStorage.normalize(packageInfo.versionName);

			String versionFileNative = appContext.getFileStreamPath(VERSION_FILE).getPath(); // This will always match
																								// what VFS sees

			byte[] versionBytes = JNIUtils.rawRead(versionFileNative);

			boolean hadVersion;
			if (versionBytes != null && versionBytes.length > 0)
			{
				hadVersion = true;
				// The stored text is trimmed because it is written with a trailing newline.
				if (version.equals(new String(versionBytes, "UTF-8").trim()))
				{
					return final_rc;
				}
			}
			else
			{
				hadVersion = false;
			}

			if (!JNIUtils.rawWrite(versionFileNative, (version + "\n").getBytes("UTF-8"))) 
			{
				Logger.d(TAG, "Error writing version file!");
			}

			// Records the native mode as vfs-0, fnpatch-0 or none, checked in that order.
			String vfsVersion = JNIUtils.USE_VFS 
				? "vfs-0\n" 
				: JNIUtils.USE_FUNCTION_PATCHING 
					? "fnpatch-0\n" 
					: "none\n";
				
			String vfsVersionFile = appContext.getFileStreamPath(VERSION_VFS_FILE)
				.getPath();

			if (!JNIUtils.rawWrite(vfsVersionFile, vfsVersion.getBytes("UTF-8"))) 
			{
				Logger.d(TAG, "Error writing vfs version file!");
			}

			// Write failures are only logged, so the result reflects what was read, not whether
			// the writes succeeded.
			final_rc = hadVersion;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return final_rc;
	}

	/**
	 * When the native enctest file reads nothing, the AppStorage .ac_enctest file decides: if its
	 * external path reads, the result is whether the wrapped file is missing; if it reads nothing,
	 * the file is created through a wrapped stream and false is returned. FileNotFoundException
	 * and EncryptedFileException leave the result true, which makes selfClearOnce clear app data.
	 */
	private static boolean isEncryptionTestMissing() {
		boolean isMissing = true;

		try {
			String testFilename = appContext.getFileStreamPath(ENCTEST_FILE).getPath(); // This will always match what
																						// VFS sees

			byte[] testBytes = JNIUtils.rawRead(testFilename);

			if (testBytes == null) {

				PathWrapper testFile = AppStorage.resolveFile(appContext, ENC_TEST_FILE_NAME);

				String testUri = testFile.getExternalPath();

				testBytes = JNIUtils.rawRead(testUri);

				if (testBytes != null) {
					isMissing = !testFile.exists();
				} else {
					// ensure the file exists
					new FileCreator.WrappedFileOutputStream(testFile).close();
					isMissing = false;
				}
			}

		} catch (FileNotFoundException e) {

		} catch (EncryptedFileHelper.EncryptedFileException e) {

		} catch (IOException e) {
			e.printStackTrace();
			// Any other I/O failure is rethrown unchecked and stops the calling component.
			throw new RuntimeException(e);
		}

		return isMissing;
	}

	/**
	 * Runs at most once per process: when the marker test reports missing, app data is cleared and
	 * the test runs again so the marker exists for the next start.
	 */
	public static void selfClearOnce() {
		synchronized (selfClearLock) {
			if (!selfClearDone) {
				selfClearDone = true;
				if (isEncryptionTestMissing()) {
					clearAppData();
					isEncryptionTestMissing(); // recreates the test file
				}
			}
		}
	}

	/**
	 * Clears the app's data directory.
	 */
	public static synchronized void clearAppData() {
		Logger.d(TAG, "Self-clearing data");

		// Builds the app's directory under the system data directory's data folder and hands it to
		// JNIUtils.clearData; a failure is only logged.
		String dataDir = new File(new File(Environment.getDataDirectory(), "data"), appContext.getPackageName())
				.getPath();

		if (!JNIUtils.clearData(dataDir)) {
			Logger.d(TAG, "Couldn't clear data directory!");
		}
	}

	public static void setApplication(Application application) {
		LockSmithWrapper.application = application;
	}

	public static void setApplicationCreated(boolean applicationCreated) {
		LockSmithWrapper.applicationCreated = applicationCreated;
	}

	/**
	 * Runs the stored application's onCreate while it is not marked created; exceptions are logged
	 * and swallowed so the calling component continues. This method does not set
	 * applicationCreated itself.
	 */
	public static void invokeApplicationOnCreate() {
		if (LockSmithWrapper.application != null && !applicationCreated) {
			try {
				application.onCreate();
			} catch (Exception ex) {
				Logger.printStackTrace(ex);
			}
		}
	}

	/**
	 * Loads the key without an activity, so no prompt appears, and turns an InvalidKeyException
	 * into its message; null means the load succeeded.
	 */
	private static String getKeyLoadError() {
		String keyLoadErrorMessage = null;

		try {
			loadKey(null, false, false);
		} catch (InvalidKeyException e) {
			keyLoadErrorMessage = e.getMessage();
		}

		return keyLoadErrorMessage;
	}

	/**
	 * Checks LockSmith, loads the key and the native libraries.
	 * 
	 * @param context
	 *            context of the wrapped application
	 */
	public static synchronized void initialize(Context context) 
	{
		// Only the first call does the work; later calls return at once, except that after
		// shutdown they adopt the new context and re-register receivers. The steps run in order:
		// crash handler, key checks, storage setup, key load, native libraries, logger, receivers,
		// version bookkeeping.
		if (initStarted) 
		{
			if (needsReinit) 
			{
				appContext = context;
				registerReceivers(appContext);
				needsReinit = false;
			}
			
			return;
		}
		else 
		{
			initStarted = true;
		}

		if (!isNativeDisabled()) 
		{
			// Because isNativeDisabled returns false, the wrapped property is always set to true.
			System.setProperty(WRAPPED_PROPERTY, Boolean.toString(true));
		}

		appContext = context;
		
		installUncaughtHandler();
		
		checkKeyValidity();

		// Without a valid key the process is scheduled to die after 2 s, but only while
		// mainHandler is still null, and nothing else is set up: storage, native code and
		// receivers stay uninitialized.
		if (!hasValidKey) 
		{
			if (LockSmithWrapper.mainHandler == null) 
			{
				killProcessAfter(2000L);
			}
			
			return;
		}
		else if (appContext.getFilesDir() == null 
			&& context.getFilesDir() == null) 
		{
			// Creates dataDir/files by hand when both contexts report no files directory.
			File filesDir = new File(context.getApplicationInfo().dataDir + "/files");
			
			if (!filesDir.exists() && !filesDir.mkdirs()) {
				Logger.d(TAG, "Unable to create application files directory");
			}
		}

		StorageSetup.refresh();
		AppStorage.init(appContext);
		IoUtils.deleteOldLogs(new File(context.getApplicationInfo().dataDir + "/app_aclogs._ac"));

		// Points java.util.prefs at the file-based factory class named here.
		System.setProperty("java.util.prefs.PreferencesFactory", "com.valmelix.transformer.wrapper.FilePreferencesFactoryImpl");

		// The first real key load; a failure clears hasValidKey, schedules a kill after 2 s and
		// skips all native setup.
		String keyLoadErrorMessage = getKeyLoadError();

		if (keyLoadErrorMessage != null) 
		{
			hasValidKey = false;
			killProcessAfter(2000L);
		} 
		else 
		{
			// From Marshmallow on the libraries are copied into the app's own directory
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				// Copies the libraries into ac_libs and records them in loadedLibraries before any
				// loadNativeLibrary call, which reads that map on these versions.
				loadNativeLibraries();
			}

			// Creates one GraphicBuffer on Nougat and later
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				try
				{
					Logger.e(TAG, "GraphicBuffer hacking");
					Class graphicsBufferClass = Class.forName("android.view.GraphicBuffer");
					Method createMethod = graphicsBufferClass
						.getMethod("create", new Class[] { int.class, int.class, int.class, int.class });
					createMethod.invoke(null, 100, 100, 1, 0);
				}
				catch(Exception e)
				{
					Logger.e(TAG, "GraphicBuffer fails to be created", e);
				}
			}

			// These two are loaded before RemoteLogger is created and before the rest of the
			// native layer.
			loadNativeLibrary("gnustl_shared");
			loadNativeLibrary("logging");

			remoteLogger = new RemoteLogger(context);
			
			// Loads crypto, SSL, sqlcipher and the optional native layers once, then marks
			// nativeLoaded.
			initNativeLayer();

			registerReceivers(appContext);
			
			Logger.init(false, appContext);

			// Only an update from a different recorded version leads into the cleanup below; a
			// first install does not.
			if (writeVersionFiles()) 
			{
				Logger.d(TAG, "We were updated!");

				// Package-specific cleanup of a secondary dex file in the app's dex directory;
				// under VFS this path aborts with RuntimeException.
				if (appContext.getPackageName()
					.equalsIgnoreCase("valmelix.com.tf.thinkdroid.elreRo")) 
				{
					if(JNIUtils.USE_VFS)
					{
						throw new RuntimeException("Old unsupported code path invoked!");
					}
					if (new PathWrapper(new File(
						appContext.getDir("dex", 0) + "/secondary_R202887.jar")).delete()) 
					{
						Logger.d(TAG, "Clearing old secondary.jar file.");
					}
				}
			}
			else 
			{
				Logger.d(TAG, "We were not updated!");
			}
			
			ClipboardWrappers.ClipboardCompat.install();
		}
	}

	/**
	 * Copies each library named here into ac_libs and records it in loadedLibraries without
	 * loading it; the optional ones depend on the JNIUtils and WebViewLoader switches.
	 */
	private static void loadNativeLibraries() {

		resolveLibraryFile("gnustl_shared");
		resolveLibraryFile("logging");

		resolveLibraryFile("libcrypto.so.1.0.0");
		resolveLibraryFile("libssl.so.1.0.0");
		resolveLibraryFile("opensslwrapper");

		resolveLibraryFile("libsqlcipher.so");

		resolveLibraryFile("icu");

		if (JNIUtils.USE_FUNCTION_PATCHING) {
			resolveLibraryFile("function_patch");
			resolveLibraryFile("fdwrapper");
		}

		if (JNIUtils.USE_VFS)
		{
			resolveLibraryFile("vfs");
		}

		if (JNIUtils.ENABLE_JNI_PATCHING) {
			resolveLibraryFile("reverse_jni");
		} else if (WebViewLoader.isInstallDisabled()) {
			resolveLibraryFile("fpw");
		}
	}
	
	/**
	 * Installs a CrashHandler unless one is already the default, so repeated calls do not stack
	 * handlers; the previous handler is only logged.
	 */
	public static void installUncaughtHandler() {
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (defaultHandler != null) 
		{
			Logger.d(TAG, "Current handler=" + String.valueOf(defaultHandler.getClass()));
		}
		
		if (!(defaultHandler instanceof CrashHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
	}

	/**
	 * The library provider returns path, content URI, expected length and modification time in
	 * columns 0 to 3. A null path logs an exception and returns null; otherwise the file is copied
	 * or reused under ac_libs and stored in loadedLibraries.
	 */
	private static File resolveLibraryFile(String libraryName)
	{
		File loadedFile = null;
		Cursor libCursor = appContext.getContentResolver().query(
						LIBRARY_URI,
						new String[] { libraryName, appContext.getPackageName() },
						null,
						null,
						null);

		libCursor.moveToFirst();

		String filePath = libCursor.getString(0);
		String fileUri = libCursor.getString(1);
		long expectedLength = libCursor.getLong(2);
		long expectedLastModified = libCursor.getLong(3);

		libCursor.close();

		if(filePath == null)
		{
			Logger.printStackTrace(new RuntimeException("Couldn't resolve: " + libraryName));
		}
		else
		{
			Uri libraryUri = Uri.parse(fileUri);
			loadedFile = copyLibraryFromProvider(libraryUri, libraryUri.getLastPathSegment(),
				expectedLength, expectedLastModified);
			loadedLibraries.put(libraryName, loadedFile);
		}
		
		return loadedFile;
	}
	
	/**
	 * Before Marshmallow the provider's path is loaded in place; from Marshmallow on only a copy
	 * recorded by resolveLibraryFile is loaded. An unresolved name is logged and not loaded.
	 */
	public static void loadNativeLibrary(String libraryName) {
		String filePath = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			Cursor libCursor = appContext.getContentResolver().query(
				LIBRARY_URI,
				new String[] { libraryName },
				null,
				null,
				null);
			
			libCursor.moveToFirst();
			
			filePath = libCursor.getString(0);
			libCursor.close();
		}
		else 
		{
			File pathFile = (File) loadedLibraries.get(libraryName);
			if(pathFile != null)
				filePath = pathFile.getAbsolutePath();
		}
		
		if(filePath == null) 
		{
			Logger.printStackTrace(new RuntimeException("Couldn't resolve: " + libraryName));
		} 
		else
		{
			System.load(filePath);
		}
	}

		/**
		 * Mirrors the URI's directory path under filesDir/ac_libs and copies the provider file
		 * there unless the copy already has the expected length and is not older than
		 * expectedLastModified. Example: URI path /libs/arm/libfoo.so with filename libfoo.so
		 * gives ac_libs/libs/arm/libfoo.so. After a copy the file's time is set to
		 * expectedLastModified so the next run can skip it.
		 */
		private static File copyLibraryFromProvider(Uri uri, String filename, long expectedLength, long expectedLastModified) {

			File outputFile = null;

			InputStream input = null;
			FileOutputStream output = null;
			ParcelFileDescriptor fd = null;

			File targetLibDir = new File(appContext.getFilesDir(), "ac_libs");
			String outPath = uri.getPath();
			outPath = outPath.substring(0, outPath.length() - filename.length());
			File outDir = new File(targetLibDir, outPath);
			if (!outDir.exists() && !outDir.mkdirs()) {
				Logger.e(TAG, "Error creating " + outDir);
			}
			outputFile = new File(outDir, filename);

			// A missing file, a different length or a provider time newer than the copy each
			// trigger a fresh copy.
			if (!outputFile.exists() || outputFile.length() != expectedLength
					|| expectedLastModified > outputFile.lastModified()) {
				Logger.i(TAG, "Updating: " + outputFile + " from: " + uri);
			} else {
				Logger.i(TAG, "Not updating: " + outputFile);
				return outputFile;
			}

			try {
				fd = appContext.getContentResolver().openFileDescriptor(uri, "r");
				input = new FileInputStream(fd.getFileDescriptor());
				output = new FileOutputStream(outputFile);

				// Copies through an 8 KB buffer until read returns -1.
				byte[] data = new byte[8192];

				int read;
				while ((read = input.read(data)) != -1) {
					output.write(data, 0, read);
				}

				output.flush();
			} catch (FileNotFoundException e) {
				Logger.e(TAG, "Failed to copy shared lib from SAM");
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Logger.e(TAG, "Failed to copy shared lib from SAM");
				e.printStackTrace();
				return null;
			} finally {
				// Output, input and descriptor are closed in reverse order of opening, each in its
				// own try so one failure does not skip the others.
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.getMessage();
					}
				}

				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.getMessage();
					}
				}

				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
						e.getMessage();
					}
				}
			}

			// Runs only after a successful copy; both failure paths return null before this.
			if (!outputFile.setLastModified(expectedLastModified)) {
				Logger.w(TAG, "Failed to update modification time for: " + outputFile);
			}

			return outputFile;
		}

		/**
		 * Load order follows dependencies: crypto and SSL before the OpenSSL wrapper and its
		 * native init, sqlcipher after them, and everything that needs function_patch after it.
		 * Under VFS the key is loaded, storage jails are set, native functions are wrapped and the
		 * standard app directories are created.
		 */
		public static void loadNativeComponents() {
			// Reads nativeLoaded but does not set it; initNativeLayer sets it after this returns.
			if (!nativeLoaded) {
				loadNativeLibrary("libcrypto.so.1.0.0");
				loadNativeLibrary("libssl.so.1.0.0");
				loadNativeLibrary("opensslwrapper");

				SSLProvider.nativeInitSSL();
				CryptoProvider.initCipher();

				loadNativeLibrary("libsqlcipher.so");

				if (JNIUtils.USE_FUNCTION_PATCHING) {

					// Everything that depends on libfunction_patch should be loaded after it

					loadNativeLibrary("function_patch");
					loadNativeLibrary("fdwrapper");

					if (JNIUtils.USE_VFS) {
						loadNativeLibrary("vfs");

						// Ensure we have loaded our stored key.
						try {
							// A key error at this point is only printed and setup continues.
							loadKey(null, false, false);
						} catch (InvalidKeyException e) {
							e.printStackTrace();
						}

						if (WebViewLoader.isPreloadEnabled()) {
							Logger.w(TAG, "Disabling caching VFS");
							JNIUtils.disableCaching();
						}

						// The jails are the primary path, the secondary path and the external
						// storage root with a trailing slash; a false return aborts startup.
						if (JNIUtils.USE_VFS && !JNIUtils.setupVFSJails(appContext.getPackageName(),
								StorageSetup.getPrimaryJail(), StorageSetup.getSecondaryJail(),
								Environment.getExternalStorageDirectory().getAbsolutePath() + "/")) {
							throw new RuntimeException("Unable to set VFS jail paths");
						}

						if (WebViewLoader.isMultiProcess()) {
							Logger.w(TAG, "Disabling mmap lazy load");
							JNIUtils.disableLazyLoad();
						}

						// Passes the TCP tunnel and install-disabled switches to
						// wrapNativeFunctions; a false return aborts startup.
						if (!JNIUtils.wrapNativeFunctions(JNIUtils.ENABLE_TCP_TUNNEL,
								WebViewLoader.isInstallDisabled())) {
							throw new RuntimeException("Unable to wrap native functions");
						}

						// Initial trace-logging state from the app configuration
						JNIUtils.setTraceLogging(isTraceLoggingEnabled());

						// Each package in SignatureVerifier2's known set is registered read-only
						// with the native layer.
						if (FPIntent.readOnlyPackagesEnabled) {
							for (String pkg : (Set<String>) SignatureVerifier2.getKnownPackages()) {
								JNIUtils.addReadOnlyPackage(pkg);
							}
						}

						// The standard directories are created after the native wrapping; failures
						// only log warnings.
						File cacheDir = appContext.getCacheDir();
						if (cacheDir != null && !cacheDir.exists()) {
							if (!cacheDir.mkdirs()) {
								Logger.w(TAG, "Failed to create cache directories.");
							}
						}

						File externalFilesDir = appContext.getExternalFilesDir(null);
						if (externalFilesDir != null && !externalFilesDir.exists()) {
							if (!externalFilesDir.mkdirs()) {
								Logger.w(TAG, "Failed to create external files directories.");
							}
						}

						File externalCacheDir = appContext.getExternalCacheDir();
						if (externalCacheDir != null && !externalCacheDir.exists()) {
							if (!externalCacheDir.mkdirs()) {
								Logger.w(TAG, "Failed to create external cache directories.");
							}
						}

						File filesDir = appContext.getFilesDir();
						if (filesDir != null && !filesDir.exists()) {
							if (!filesDir.mkdirs()) {
								Logger.w(TAG, "Failed to create files directory.");
							}
						}
					}

					if (JNIUtils.ENABLE_JNI_PATCHING) {
						loadNativeLibrary("reverse_jni");
					}
				} else if (WebViewLoader.isInstallDisabled()) {
					loadNativeLibrary("fpw");
				}
			}
		}


			/**
			 * Loads the native components once and logs the library directory.
			 */
			public static synchronized void initNativeLayer() {
				// Synchronized once-only step: loads the components, logs where the libraries live
				// (the locksmith package's files directory before Marshmallow, the app's ac_libs
				// after), and sets nativeLoaded last, so loadKey passes keys to the native layer
				// only after setup finished.
				if (!nativeLoaded) {
					loadNativeComponents();

					try {
						Logger.d(TAG, "dir: " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
								? appContext.createPackageContext("com.valmelix.locksmith", 0x2)
										.getFilesDir().getAbsolutePath()
								: new File(appContext.getFilesDir(), "ac_libs").getAbsolutePath()));
					} catch (Exception e2) {
						Logger.printStackTrace(e2);
					}

					nativeLoaded = true;

		}
	}

	/**
	 * Flushes logs, unregisters receivers and cleans the cipher, then drops appContext;
	 * needsReinit makes the next initialize, which returns early because initStarted stays true,
	 * register the receivers again. Nothing happens when appContext is already null.
	 */
	public static synchronized void shutdown() {
		if (appContext != null) {
			Logger.flushLogs();
			unregisterReceivers(appContext);
			CryptoProvider.cleanCipher();

			appContext = null;

			// Allow a later initialize to register the receivers again
			needsReinit = true;
		}
	}

	/**
	 * Needs both the passed checks in hasValidKey and a key from KeyManager.fetchKey(true); the
	 * gated services and receivers use it as their run-or-block test.
	 */
	public static boolean isKeyAvailable() {
		if (!hasValidKey) 
		{
			return false;
		}
		
		return LockSmithHelper.KeyManager
			.fetchKey(true) != null;
	}
	
	private static boolean queryPackageFlag(Uri flagUri) {
		return queryPackageFlag(flagUri, appContext.getPackageName());
	}

	/**
	 * True only when the cursor has a row whose column 0 parses as true; a null or empty cursor or
	 * a SecurityException gives false. parseBoolean ignores case, so TRUE also counts.
	 */
	private static boolean queryPackageFlag(Uri flagUri, String packageName) {
		boolean result = false;

		try {
			Cursor cursor = appContext.getContentResolver().query(
					flagUri,
					new String[] {packageName},
					null,
					null,
					null);

			if (cursor != null) {
				result = cursor.getCount() > 0 && cursor.moveToNext() && Boolean.parseBoolean(cursor.getString(0));
				cursor.close();
			}
		} catch (SecurityException e) {
			Logger.d(TAG, "Unable to communicate with LockSmith");
          	e.printStackTrace();
        }

		return result;
	}

	public static boolean isRetiringInProgress() {
		return queryPackageFlag(RETIRE_IN_PROGRESS_URI);
	}

	/**
	 * Checked by checkKeyValidity; false stops it with the translated no-password message.
	 */
	public static boolean isLicenseValid() {
		return queryPackageFlag(LOCKSMITH_VALID_URI);
	}

	public static boolean isTraceLoggingEnabled() {
		return queryPackageFlag(TRACE_LOGGING_URI);
	}

	/**
	 * The first call asks the provider and caches the answer as a string; later calls use the
	 * cache until ACTION_CONFIG_UPDATED clears it.
	 */
	public static boolean isIgnoreAutoLock() {
		boolean result;

		if (cachedIgnoreAutoLock != null) {
			result = Boolean.parseBoolean(cachedIgnoreAutoLock);
		} else {
			result = queryPackageFlag(IGNORE_AUTO_LOCK_URI);
			cachedIgnoreAutoLock = Boolean.toString(result);
		}

		return result;
	}

	/**
	 * Unlike the other flags, asks about the given package rather than this app.
	 */
	public static boolean isVerifiedMdmPackage(String packageName) {
		return queryPackageFlag(VERIFY_MDM_PACKAGE_URI, packageName);
	}

	/**
	 * Copies and clears the list first, so providers queued during the replay wait for the next
	 * call. Each held provider gets its manifest ProviderInfo, looked up by class name, and then
	 * onCreate; with runningDelayedOnCreates set, the gated onCreate skips its key check. A
	 * provider without a manifest entry is still created, only without attachInfo.
	 */
	public static synchronized void runDelayedOnCreates() {
		Logger.d(TAG, "runDelayedOnCreates called : " + delayedProviders);
		List list = new ArrayList(delayedProviders);
		delayedProviders.clear();
		
		runningDelayedOnCreates = true;
		
		for (ContentProvider provider : (List<ContentProvider>) list) 
		{
			// Attach the provider info that was held back while no key was available
			ComponentName component = new ComponentName(appContext, provider.getClass().getName());
			
			try 
			{
				provider.attachInfo(appContext, appContext.getPackageManager()
					.getProviderInfo(component, 0));
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				Logger.e(TAG, "Could not resolve content provider info.");
			}
			
			provider.onCreate();
		}
		
		runningDelayedOnCreates = false;
	}

	public static synchronized void delayProvider(ContentProvider provider) {
		delayedProviders.add(provider);
	}

	public static synchronized boolean isProviderDelayed(ContentProvider provider) {
		return delayedProviders.contains(provider);
	}

	/**
	 * Kills this process at once when the locksmith package is added, removed or has its data
	 * cleared. For other packages, on add or remove under VFS, a name that
	 * AuthorityRewriter.unmaskPackage changes is added to or removed from the native package list
	 * and the storage setup is refreshed, and FPIntent is told about every such add or remove.
	 */
	public static class PackageChangeReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())
				|| Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
				|| Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) 
			{
				Uri data = intent.getData();
				// The package name is the scheme-specific part of the package: data URI.
				String pkgName = data != null ? data.getSchemeSpecificPart() : null;

				if(pkgName != null) 
				{
					if ("com.valmelix.locksmith".equals(pkgName)) 
					{
						System.out.println("Secure Apps package removed (or data is cleared from Settings), killing self");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					else if(!Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())
							&& JNIUtils.USE_VFS) 
					{
						if(!AuthorityRewriter.unmaskPackage(pkgName)
							.equals(pkgName)) 
						{
							if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) 
							{
								JNIUtils.addPackage(pkgName);
							}
							else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) 
							{
								JNIUtils.removePackage(pkgName);
							}
							
							StorageSetup.refresh();
						}
						
						FPIntent.onPackageChanged(pkgName);
					}
				}
			}
		}
	}

	/**
	 * Drops the broadcast with a log line when no key is available; otherwise the app's onCreate
	 * is run before the receive call below.
	 */
	public static class ReplacementReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!LockSmithWrapper.isKeyAvailable())
			{
				Logger.d(TAG, "No key ReplacementReceiver.onReceive()");
			}
			else
			{
				LockSmithWrapper.invokeApplicationOnCreate();
				onReceive(context, intent);
			}
		}
	}
	
	/**
	 * Initializes the wrapper with the target context before each create or start callback; the
	 * callbacks run only with a valid key and after the one-time self-clear check, and onDestroy
	 * calls shutdown even when the callback throws.
	 */
	public static class KeyGatedInstrumentation extends Instrumentation {
		@Override
		public void onStart() 
		{
			initialize(getTargetContext());
			
			if (hasValidKey) 
			{
				selfClearOnce();
				onStart();
			}
		}

		@Override
		public void onCreate(Bundle arguments) 
		{
			initialize(getTargetContext());
			
			if (hasValidKey) 
			{
				selfClearOnce();
				onCreate(arguments);
			}
		}
		
		@Override
		public void onDestroy() 
		{
			try 
			{
				if (hasValidKey) 
				{
					onDestroy();
				}
			}
			finally 
			{
				shutdown();
			}
		}
	}

	public static class KeyGatedTestCase extends AndroidTestCase {
		@SuppressFBWarnings(value = "IJU_SETUP_NO_SUPER", 
			justification = "We shouldn't call super.setUp() directly, because it will skip setUp() implementation of replaced class")
		@Override
		public void setUp()
				throws Exception {
			// Initializes the wrapper with the test context only when no context is set yet, then
			// goes on to the setUp call.
			if (appContext == null) {
				initialize(getContext());
			}
			setUp();
		}
	}
	
	/** 
	 * Application that initializes the wrapper before the app itself.
	 */
	public static class FPApplication extends Application 
	{
		/**
		 * The first instance records itself and initializes the wrapper. With a valid key and a
		 * key from KeyManager it runs the one-time self-clear, switches the logger to keyed mode,
		 * replays held-back providers, refreshes tunnel and app config, then runs the app's
		 * onCreate and marks it created. Without a key only the platform onCreate runs and
		 * applicationCreated stays false; without valid checks neither runs.
		 */
		@Override
		public void onCreate()
		{
			if(application == null) 
			{
				application = this;
				initialize(getApplicationContext());
			}
			
			if(hasValidKey)
			{
				if(KeyManager.fetchKey(true) != null)
				{
					Logger.d(TAG, "We have a key!");
					selfClearOnce();
					Logger.init(true, appContext);
					// Held-back providers are attached and created before the app's own onCreate.
					runDelayedOnCreates();
					HttpTunnel.refreshConfig();
					AppConfigCache.refresh();
					onCreate();
					applicationCreated = true;
				}
				else
				{
					Logger.d(TAG, "No key for FPApplication.onCreate()");
					super.onCreate();
				}
			}
		}

		@Override
		public void onTerminate()
		{
			// shutdown runs in finally, so receivers are unregistered even when the callback
			// throws.
			try
			{
				onTerminate();
			}
			finally 
			{
				shutdown();
			}
		}

		@Override
		public void attachBaseContext(Context base)
		{
			super.attachBaseContext(base);
			// MultiDex is installed right after the base context is attached.
			MultiDex.install(base);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			// Configuration changes reach the app only after its onCreate ran with a key; before
			// that they are logged and dropped.
			if(applicationCreated)
				onConfigurationChanged(newConfig);
			else
				Logger.e(TAG, "App not initialized yet. So suppressing onConfigurationChanged");
		}
	}

	
	/**
	 * Service that only runs while a key is available.
	 */
	public static abstract class KeyGatedService extends Service {
		/**
		 * Proxy handed out for account-authenticator binds; created on the first such bind and
		 * later given the real Binder once a key is available.
		 */
		private AccountBinders.ProxyAccountBinder authenticatorBinder;

		@Override
		public void onCreate() 
		{
			// Without valid checks nothing runs and no login is requested. With valid checks but
			// no key yet, ACTION_REQUEST_LOGIN is broadcast and the service stops; with a key the
			// self-clear, keyed logger and app onCreate run before the service's own create.
			if (!hasValidKey)
			{
				return;
			}
			
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPService.onCreate(): " + getClass().getSimpleName());
				
				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			}
			else 
			{
				selfClearOnce();
				Logger.init(true, appContext);

				LockSmithWrapper.invokeApplicationOnCreate();
				onCreate();
			}
		}

		@Override
		public void onStart(Intent intent, int startId) 
		{
			// Each start without a key repeats the login request and stops the service.
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPService.onStart(): " + getClass().getSimpleName());

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			}
			else 
			{
				onStart(intent, startId);
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPService.onStartCommand(): " + getClass().getSimpleName());

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();

				return START_STICKY;
			}

			return onStartCommand(intent, flags, startId);
		}

		@Override
		public IBinder onBind(Intent intent) 
		{
			// Without a key, authenticator binds get the proxy before it holds a real binder, and
			// other binds stop the service and fall through to the end. With a key the real binder
			// is returned, wrapped in the proxy for authenticator binds. At the end, sync adapter
			// binds get a DummySyncAdapter binder and a kill after 3 s; any other bind gets null
			// and a kill after 1 s.
			IBinder binder = null;
			boolean authenticatorRequest = intent != null 
				&& "android.accounts.AccountAuthenticator".equals(intent.getAction());

			if (authenticatorRequest && authenticatorBinder == null) 
			{
				authenticatorBinder = new AccountBinders.ProxyAccountBinder(this, intent);
			}

			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPService.onBind(): " + getClass().getSimpleName());

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));

				if (authenticatorRequest)
				{
					return authenticatorBinder;
				}

				stopSelf();
			}
			else if (hasValidKey) 
			{
				binder = onBind(intent);

				if (authenticatorRequest) 
				{
					// A result that is not a Binder cannot be attached to the proxy; it is logged
					// and the proxy is still returned.
					if (binder instanceof Binder)
					{
						authenticatorBinder.setAccountBinder((Binder) binder);
					}
					else if (binder != null)
					{
						Logger.d(TAG, "onBind returned non-Binder!");
					}

					binder = authenticatorBinder;
				}

				return binder;
			}

			if (authenticatorRequest) 
			{
				binder = authenticatorBinder;
			}
			else if (intent != null 
				&& "android.content.SyncAdapter".equals(intent.getAction())) 
			{
				// Sync services get a dummy adapter while no key is available
				Logger.w(TAG, "SyncService: onBind called without key, returning dummy binder");
				killProcessAfter(3000L);
				binder = new DummySyncAdapter(this).getSyncAdapterBinder();
			} 
			else 
			{
				Logger.w(TAG, "onBind called without key, returning null binder");
				
				killProcessAfter(1000L);
				binder = null;
			}

			return binder;
		}
	}

	/**
	 * Same gating as KeyGatedService, extended to onStartJob and onStopJob, which return false
	 * without a key after requesting login and stopping.
	 */
	public static abstract class KeyGatedJobService extends JobService {
		/**
		 * Simple class name of the concrete job service, used to prefix its log lines.
		 */
		private final String logTag = this.getClass().getSimpleName();

		@Override
		public void onCreate() 
		{
			if (!hasValidKey) 
			{
				return;
			}
			
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, logTag + ".onCreate(): checkKey() failed");

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			} 
			else 
			{
				selfClearOnce();
				Logger.init(true, appContext);

				LockSmithWrapper.invokeApplicationOnCreate();
				onCreate();
			}
		}

		@Override
		public void onStart(Intent intent, int startId) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, logTag + ".onStart(): checkKey() failed");

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			} 
			else 
			{
				onStart(intent, startId);
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, logTag + ".onStartCommand(): checkKey() failed");

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
				return START_STICKY;
			} 
			else 
			{
				return onStartCommand(intent, flags, startId);
			}
		}

		@Override
		public boolean onStartJob(JobParameters params) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPJobService.onStartJob(): " + getClass().getSimpleName());

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
				// Returning false from onStartJob tells the scheduler no work is running for this
				// job.
				return false;
			}

			return onStartJob(params);
		}

		@Override
		public boolean onStopJob(JobParameters params) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPJobService.onStopJob(): " + getClass().getSimpleName());

				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
				// Returning false from onStopJob means the job is not rescheduled.
				return false;
			}

			return onStopJob(params);
		}
	}

	/**
	 * Same key gating as KeyGatedService for the create and start callbacks of an accessibility
	 * service.
	 */
	public static abstract class KeyGatedAccessibilityService extends AccessibilityService {

		@Override
		public void onCreate() 
		{
			if (!hasValidKey) 
			{
				return;
			}
			
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPAccessibilityService.onCreate()");
				
				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			} 
			else 
			{
				selfClearOnce();
				Logger.init(true, appContext);

				LockSmithWrapper.invokeApplicationOnCreate();
				onCreate();
			}
		}

		@Override
		public void onStart(Intent intent, int startId) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPAccessibilityService.onStart()");
				
				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
			} 
			else 
			{
				onStart(intent, startId);
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 
		{
			if (!isKeyAvailable()) 
			{
				Logger.d(TAG, "No key AbstractFPAccessibilityService.onStartCommand()");
				
				sendBroadcast(new Intent(ACTION_REQUEST_LOGIN));
				stopSelf();
				return START_STICKY;
			} 
			else 
			{
				return onStartCommand(intent, flags, startId);
			}
		}
	}

	/**
	 * Sync adapter returned to sync services while no key is available
	 */
	public static class DummySyncAdapter extends AbstractThreadedSyncAdapter {
		public DummySyncAdapter(Context context) {
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Any sync or cancel request schedules a process kill after 1 s instead of syncing.
			Logger.w(TAG, "FPThreadedSyncAdapter: onPerformSync called, stopping process after 1 sec");

			killProcessAfter(1000L);
		}

		@Override
		public void onSyncCanceled() {
			Logger.w(TAG, "FPThreadedSyncAdapter: onSyncCanceled called, stopping process after 1 sec");

			killProcessAfter(1000L);
		}

		@Override
		public void onSyncCanceled(Thread thread) {
			// A cancel for a specific thread leads to the same kill.
			onSyncCanceled();
		}
	}

	public static class LockSmithEventReceiver extends BroadcastReceiver {

		/**
		 * Wipe action of the broadcast; inside this class ACTION_WIPE means this constant, not the
		 * outer one that names the marker file.
		 */
		public static final String ACTION_WIPE = "com.valmelix.locksmith.ACTION_WIPE";

		public static final String ACTION_KEY_AVAILABLE = "com.valmelix.locksmith.ACTION_KEY_AVAILABLE";
		
		public static final String ACTION_FORGET_KEY = "com.valmelix.locksmith.ACTION_FORGET_KEY";
		/**
		 * killProcess asks the app to end itself; packageNames limits which apps react, and an
		 * absent list means every app.
		 */
		public static final String EXTRA_KILL_PROCESS = "killProcess";
		public static final String EXTRA_PACKAGE_NAMES = "packageNames";

		@Override
		public void onReceive(final Context context, Intent intent) 
		{
			// Writes the marker file first, so the next password dialog carries the wipe flag,
			// then kills the process; when the marker cannot be created the receiver throws
			// instead of killing.
			if (intent.getAction().equals(ACTION_WIPE)) 
			{
				// Marker file checked before the password dialog is shown
				File wipeFile = getWipeFile(context);
				boolean error = true;
				
				try 
				{
					File filesDir = context.getFilesDir();
					
					if (!filesDir.exists() && !filesDir.mkdirs()) 
					{
						Logger.d(TAG, "Unable to create application files directory");
					}
					
					if (wipeFile.exists() || wipeFile.createNewFile()) 
					{
						error = false;
					}
				} catch (IOException ex) {
					Logger.printStackTrace(ex);
				}

				if (error) 
				{
					throw new RuntimeException(context.getPackageName() + ":Unable to create WIPE file");
				}

				android.os.Process.killProcess(android.os.Process.myPid());
			} 
			else if (intent.getAction().equals(ACTION_FORGET_KEY)) 
			{
				ArrayList<String> pkgNames = intent.getStringArrayListExtra(EXTRA_PACKAGE_NAMES);
				// Keys are cleared when no package list is given or this package is in it.
				if (pkgNames == null || pkgNames.contains(context.getPackageName())) {
					KeyManager.clearKeys();

					if (intent.getBooleanExtra(EXTRA_KILL_PROCESS, false)) 
					{
						Logger.d(TAG, "Received killProcess from LockSmith, killing self");

						// Notifications are cancelled before the process ends.
						NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancelAll();

						// During a retire on KitKat or later the app clears its own user data
						// after 1 s; otherwise the process is killed after 1 s.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isRetiringInProgress()) {
							postDelayed(new Runnable() {
								@Override
								public void run() {
									Logger.d(TAG, "Calling self clear data; pkgName: " + appContext.getPackageName());
									((ActivityManager)appContext.getSystemService(Activity.ACTIVITY_SERVICE)).clearApplicationUserData();
								}
							}, 1000L);
						} else {
							killProcessAfter(1000L);
						}
					}
				}
			} 
			else if (intent.getAction().equals(ACTION_CONFIG_UPDATED)) 
			{
				// isTunnelEnabled returns true, so the tunnel config is refreshed on every update.
				if (isTunnelEnabled()) {
					HttpTunnel.refreshConfig();
				}

				AppConfigCache.refresh();

				if (JNIUtils.USE_VFS) {
					JNIUtils.setTraceLogging(isTraceLoggingEnabled());
				}

				ClipboardWrappers.ClipboardServiceHelper.reset();

				// The ignore-auto-lock state may have changed
				cachedIgnoreAutoLock = null;
			}
			else if (intent.getAction().equals(ACTION_KEY_AVAILABLE)) 
			{
				// fetchKey(true) runs for its effect inside KeyManager; the result is not used
				// here.
				KeyManager.fetchKey(true);
			}
		}
	}

	/**
	 * Activity whose callbacks only run while a key is available; callbacks
	 * missed without a key are replayed once it is.
	 */
	public static class KeyGatedActivity extends Activity {
		/**
		 * New intent that arrived while the activity was not allowed to run; onResume delivers it
		 * once the checks pass.
		 */
		private Intent pendingIntent;
		/**
		 * Set when onResume took the blocked path; onPostResume, onPause, onStop and
		 * onSaveInstanceState then call only the platform implementation. Cleared when onResume
		 * runs the app's code.
		 */
		private boolean resumed;
		/**
		 * True when onCreate found no key scope; onStart, onNewIntent, onResume and onRestart
		 * replay the saved create with its onPostCreate before their own work, and onDestroy skips
		 * the app's destroy while it is still set.
		 */
		private boolean deferredCreate;
		/**
		 * True when onStart was blocked; it is replayed after any deferred create.
		 */
		private boolean deferredStart;
		/**
		 * Set when state was saved on the blocked path; the next gated onCreate then passes null
		 * instead of the saved bundle.
		 */
		private boolean stateSaved;
		/**
		 * Chooses which onCreate and onPostCreate pair a deferred create is replayed with.
		 */
		private boolean usesPersistableState;
		private Bundle savedBundle;
		/**
		 * Held as Object and cast to PersistableBundle only when a deferred create is replayed.
		 */
		private Object savedPersistableBundle;

		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			// Three outcomes: when ensureKeyOrBlock fails the activity finishes after a bare
			// platform create; when a key scope is entered the app's onCreate runs and the secure
			// flag is applied before the scope is exited; otherwise the create is deferred with
			// its bundle.
			if (!ensureKeyOrBlock(this)) 
			{
				super.onCreate(null);
				super.finish();
			} 
			else if (KeyManager.enterScope(this, true)) 
			{
				try 
				{
					deferredCreate = false;
					LockSmithWrapper.invokeApplicationOnCreate();
					// A bundle saved on the blocked path holds only platform state, so null is
					// passed instead.
					onCreate(stateSaved ? null : savedInstanceState);
					LockSmithWrapper.applySecureFlag(getWindow());
				} finally {
					KeyManager.exitScope();
				}
			} else {
				deferredCreate = true;
				savedBundle = savedInstanceState;
			}
		}

		@Override
		@ReplacesCallIfExists
		public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) 
		{
			// Marked first, so that a deferred replay uses the persistable pair.
			usesPersistableState = true;
			
			if (!ensureKeyOrBlock(this)) 
			{
				super.onCreate(null);
				super.finish();
			}
			else if (KeyManager.enterScope(this, true)) 
			{
				try 
				{
					deferredCreate = false;
					
					LockSmithWrapper.invokeApplicationOnCreate();
					onCreate(stateSaved ? null : savedInstanceState, persistentState);
					LockSmithWrapper.applySecureFlag(getWindow());
				} finally {
					KeyManager.exitScope();
				}
			} 
			else 
			{
				deferredCreate = true;
				savedBundle = savedInstanceState;
				savedPersistableBundle = persistentState;
			}
		}

		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			// Without valid checks the activity finishes; with a deferred create only the platform
			// onPostCreate runs, because the app's one runs with the replayed create.
			if (!hasValidKey) 
			{
				super.onPostCreate(null);
				super.finish();
			} 
			else if (deferredCreate) 
			{
				super.onPostCreate(savedInstanceState);
			} 
			else 
			{
				onPostCreate(savedInstanceState);
			}
		}

		@Override
		@ReplacesCallIfExists
		public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) 
		{
			if (!hasValidKey) 
			{
				super.onPostCreate(null, persistentState);
				super.finish();
			} 
			else if (deferredCreate) 
			{
				super.onPostCreate(savedInstanceState, persistentState);
			} 
			else 
			{
				onPostCreate(savedInstanceState, persistentState);
			}
		}

		@Override
		protected void onTitleChanged(CharSequence title, int color) {
			// Title changes before the app's create ran go to the platform only.
			if (!hasValidKey) 
			{
				super.onTitleChanged(title, color);
				super.finish();
			} 
			else if (deferredCreate) 
			{
				super.onTitleChanged(title, color);
			} 
			else 
			{
				onTitleChanged(title, color);
			}
		}

		@Override
		protected void onNewIntent(Intent intent) 
		{
			// Blocked intents are stored for onResume. With a key the stored intent is dropped,
			// any deferred create and start are replayed, and then the new intent is delivered;
			// exitScope runs in finally.
			if (!hasValidKey || !KeyManager.checkActivity(this)) 
			{
				this.pendingIntent = intent;
				super.onNewIntent(intent);
				
				return;
			}

			try {
				pendingIntent = null;
				
				LockSmithWrapper.invokeApplicationOnCreate();
				
				// If there is still a deferred create or start, start here.
				if (deferredCreate) 
				{
					deferredCreate = false;
					
					if (usesPersistableState) 
					{
						callOnCreate(this, savedBundle,
								(PersistableBundle) savedPersistableBundle);
						callOnPostCreate(this, savedBundle,
								(PersistableBundle) savedPersistableBundle);
					} 
					else 
					{
						onCreate(savedBundle);
						onPostCreate(savedBundle);
					}
				}
				
				if (deferredStart) 
				{
					deferredStart = false;

					onStart();
				}

				onNewIntent(intent);
			}
			finally 
			{
				KeyManager.exitScope();
			}
		}

		@Override
		protected void onStart() 
		{
			// A blocked start is marked for replay and only the platform onStart runs. With a
			// scope, a pending deferred create is replayed first so the app sees create before
			// start.
			if (!hasValidKey 
			|| !KeyManager.enterScope(this, true)) 
			{
				this.deferredStart = true;
				super.onStart();
				
				return;
			}
			
			try 
			{
				deferredStart = false;
				
				LockSmithWrapper.invokeApplicationOnCreate();
				
				// If there is still a deferred create, run it first.
				if (deferredCreate) 
				{
					deferredCreate = false;
					
					if (usesPersistableState) 
					{
						callOnCreate(this, savedBundle,
							(PersistableBundle) savedPersistableBundle);
						callOnPostCreate(this, savedBundle,
							(PersistableBundle) savedPersistableBundle);
					}
					else 
					{
						onCreate(savedBundle);
						onPostCreate(savedBundle);
					}
				}
				onStart();
			}
			finally 
			{
				KeyManager.exitScope();
			}
		}

		@Override
		protected void onResume() {
			// Clears the prompt state unless finishing, so the password dialog can be shown again
			// for this class.
			if (!isFinishing()) 
			{
				updatePromptState(true);
			}

			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// Blocked when finishing, when the screen is off, when the checks failed or when
			// KeyManager rejects the activity; the platform resume still runs and resumed marks
			// the blocked path for the callbacks that follow.
			if (isFinishing() || !powerManager.isScreenOn() || !hasValidKey
					|| !KeyManager.checkActivity(this)) 
			{
				if (!powerManager.isScreenOn()) {
					Logger.d(TAG, "screen off .. skip on resume");
				}

				resumed = true;

				super.onResume();
			} 
			else 
			{
				// Replay order: deferred create with post-create, deferred start, pending intent,
				// then the secure flag and the app's onResume. Example: a key that arrives after a
				// blocked create and start makes this resume run onCreate, onPostCreate, onStart
				// and then onResume.
				LockSmithWrapper.invokeApplicationOnCreate();

				// If there is still a deferred create, start here.
				if (deferredCreate) 
				{
					deferredCreate = false;
					
					if (usesPersistableState) 
					{
						callOnCreate(this, savedBundle, (PersistableBundle) savedPersistableBundle);
						callOnPostCreate(this, savedBundle,
								(PersistableBundle) savedPersistableBundle);
					}
					else 
					{
						onCreate(savedBundle);
						onPostCreate(savedBundle);
					}
				}

				// Any  non-deferred onCreate call will have now been called, do deferred onStart.
				if (deferredStart)
				{
					deferredStart = false;
					onStart();
				}

				if (pendingIntent != null)
				{
					onNewIntent(pendingIntent);
				}

				resumed = false;
				applySecureFlag(getWindow());
				onResume();
			}
		}

		@Override
		protected void onPostResume() {
			// Follows onResume: after a blocked resume only the platform onPostResume runs.
			if (resumed) 
			{
				super.onPostResume();
			} 
			else 
			{
				onPostResume();
			}
		}

		@Override
		protected void onStop() 
		{
			// Logs are flushed after every stop, blocked or not.
			updatePromptState(false);

			if (resumed) 
			{
				super.onStop();
			} 
			else 
			{
				onStop();
			}
			
			Logger.flushLogs();
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// On the blocked path only platform state is saved and stateSaved is set so the next
			// create ignores the bundle; otherwise stateSaved is cleared.
			if (resumed) 
			{
				stateSaved = true;
				savedBundle = null;
				super.onSaveInstanceState(outState);
			} 
			else 
			{
				stateSaved = false;
				onSaveInstanceState(outState);
			}
		}

		@Override
		@ReplacesCallIfExists
		public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
			if (resumed) 
			{
				stateSaved = true;
				savedBundle = null;
				savedPersistableBundle = outPersistentState;
				super.onSaveInstanceState(outState, outPersistentState);
			} 
			else 
			{
				stateSaved = false;
				onSaveInstanceState(outState, outPersistentState);
			}
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) 
		{
			onRestoreInstanceState(savedInstanceState);
		}

		@Override
		@ReplacesCallIfExists
		public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) 
		{
			// The persistable variant passes on only the Bundle and drops the PersistableBundle.
			onRestoreInstanceState(savedInstanceState);
		}

		@Override
		protected void onRestart() 
		{
			// With a key, a pending create is replayed, and a deferred start is replayed as start
			// followed by stop, so the restart below follows a stop as the lifecycle expects.
			if (!hasValidKey 
				|| !KeyManager.checkActivity(this)) 
			{
				super.onRestart();
			}
			else 
			{
				LockSmithWrapper.invokeApplicationOnCreate();
				try 
				{
					// If there is still a deferred create, do that first
					if (deferredCreate) 
					{
						deferredCreate = false;
						
						if (usesPersistableState) 
						{
							callOnCreate(this, savedBundle,
								(PersistableBundle) savedPersistableBundle);
							callOnPostCreate(this, savedBundle,
								(PersistableBundle) savedPersistableBundle);
						}
						else 
						{
							onCreate(savedBundle);
							onPostCreate(savedBundle);
						}
					}
					
					// Any  non-deferred onCreate call will have now been called, do deferred onStart.
					if (deferredStart) 
					{
						deferredStart = false;
						onStart();
						onStop();
					}
					
					onRestart();
				} 
				finally 
				{
					KeyManager.exitScope();
				}
			}
		}

		@Override
		protected void onPause() 
		{
			// The prompt state is updated and exitScope runs in finally on every pause, blocked or
			// not.
			updatePromptState(false);
			
			try 
			{
				if (resumed) 
				{
					super.onPause();
				}
				else 
				{
					onPause();
				}
			} 
			finally 
			{
				KeyManager.exitScope();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			// Ignored without valid checks. For the password dialog, RESULT_FIRST_USER finishes
			// the activity, a toast mode code shows the MDM prompt with the result's data string
			// and finishes, and any other code does nothing. Other request codes first revoke any
			// camera output grant, then reach the app.
			if (!hasValidKey)
			{
				return;
			}
			updatePromptState(true);

			if (requestCode == PASSWORD_REQUEST_CODE) 
			{
				if (resultCode == RESULT_FIRST_USER) 
				{
					super.finish();
				}
				// The password dialog asks to show the MDM client, the market or the browser
				else if (resultCode == TOAST_MODE_WARN || resultCode == TOAST_MODE_MARKET
						|| resultCode == TOAST_MODE_BROWSER) 
				{
					showMdmPrompt(appContext, data.getDataString(), resultCode);
					super.finish();
				}
			} 
			else 
			{
				LockSmithWrapper.revokeOutputGrant(this,requestCode,resultCode,data);
				onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		@ReplacesCallIfExists
		public void onActivityReenter(int resultCode, Intent data) {
			// Reentry callbacks are dropped without valid checks.
			if (!hasValidKey) 
			{
				return;
			}
			
			onActivityReenter(resultCode, data);
		}

		@Override
		protected void onDestroy() 
		{
			// The app's destroy is skipped when its create never ran.
			if (!hasValidKey || deferredCreate) 
			{
				super.onDestroy();
			}
			else 
			{
				onDestroy();
			}
		}

		@Override
		public void onUserInteraction() 
		{
			// Every user interaction is reported to KeyManager before the app handles it.
			KeyManager.noteUserActivity();
			onUserInteraction();
		}
	}

	/** Remembers URI permissions granted for activity results so they can be revoked */
	static class UriGrantTracker 
	{
		/**
		 * Grants in recording order; findGrant returns the first match.
		 */
		private List grants = new ArrayList(2);
	
		void recordGrant(Activity activity, int requestCode, Uri uri, int modeFlags) 
		{
			// Keyed by activity class name, so a recreated instance of the same activity still
			// finds its grant.
			String className = activity.getClass().getName();
			grants.add(new UriGrant(className, requestCode, uri, modeFlags));
		}
		
		UriGrant findGrant(Activity activity, int requestCode) 
		{
			UriGrant match = null;
			String className = activity.getClass().getName();
			
			Iterator i = grants.iterator();
			while (i.hasNext()) 
			{
				UriGrant grant = (UriGrant) i.next();
				if (className.equals(grant.packageName) 
					&& requestCode == grant.requestCode) 
				{
					match = grant;
					break;
				}
			}
			
			return match;
		}
		
		void removeGrant(UriGrant grant) 
		{
			grants.remove(grant);
		}
		
		static class UriGrant 
		{
			final Uri uri;
			final int modeFlags;
			/**
			 * Holds the activity class name that recordGrant passes in.
			 */
			final String packageName;
			final int requestCode;
	
			UriGrant(String packageName, int requestCode, Uri uri, int modeFlags) 
			{
				this.packageName = packageName;
				this.requestCode = requestCode;
				this.uri = uri;
				this.modeFlags = modeFlags;
			}
		}
	}
	
	/**
	 * Holds back attachInfo and onCreate until a key exists, queuing the provider once for
	 * runDelayedOnCreates; each document operation returns null, false or nothing while
	 * providersEnabled is false.
	 */
	public static abstract class KeyGatedDocumentsProvider extends DocumentsProvider 
	{
		/** Set once the provider has been added to the delayed list */
		private boolean delayed;
	
		@Override
		public boolean onCreate() 
		{
			boolean rc = false;
			boolean doProviderCreate = true;
			
			// During delayed onCreate, just perform the actual onCreate
			if (runningDelayedOnCreates) 
			{
				// Replay path from runDelayedOnCreates, with no key check.
				rc = onCreate();
			}
			else 
			{
				// A provider can start before the application, so it initializes the wrapper
				// itself when appContext is unset.
				if (appContext == null) 
				{
					initialize(getContext());
				}
				
				synchronized (this) 
				{
					if (!hasValidKey || KeyManager.fetchKey(true) == null) 
					{
						Logger.d(TAG, "No key for AbstractDocProvider.onCreate(), delaying");
						
						doProviderCreate = false;
	
						// delayed keeps attachInfo and onCreate from queuing the same provider
						// twice.
						if (!delayed) 
						{
							Logger.d(TAG, "No key for AbstractDocProvider.onCreate(), actually adding to list");
							delayProvider(this);
							delayed = true;
						}
					} 
					else 
					{
						selfClearOnce();
						Logger.init(true, appContext);
					}
				}
				
				if (doProviderCreate) 
				{
					rc = onCreate();
				}
			}
	
			return rc;
		}
		
		@Override
		public void attachInfo(Context context, ProviderInfo info) 
		{
			boolean doAttach = true;
			
			if (appContext == null) 
			{
				initialize(context);
			}
			
			synchronized (this) 
			{
				if (!hasValidKey || KeyManager.fetchKey(true) == null) 
				{
					Logger.d(TAG, "No key for AbstractDocProvider.attachInfo(), delaying");
					
					doAttach = false;
					
					if (!delayed) 
					{
						Logger.d(TAG, "No key for AbstractDocProvider.attachInfo(), actually adding to list");
						
						delayProvider(this);
						delayed = true;
					}
				}
			}
			
			// Read and write permissions come from ManifestInfo on both paths, before the info
			// reaches either attach call.
			info.readPermission = ManifestInfo.getReadPermission(this);
			info.writePermission = ManifestInfo.getWritePermission(this);
	
			if (doAttach) 
			{
				// With a key the app's attachInfo receives the info after
				// TransformHelpers.restorePackageItemInfo; without one only the platform attach
				// runs.
				attachInfo(context, (ProviderInfo) TransformHelpers.restorePackageItemInfo(info));
			} 
			else 
			{
				super.attachInfo(context, info);
			}
		}

		@Override
		public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
      // Each operation below follows the same rule: it reaches the app only while providersEnabled
      // is true, and otherwise returns null, false or nothing.
      return providersEnabled ? queryChildDocuments(parentDocumentId, projection, sortOrder) : null;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
      return providersEnabled ? queryDocument(documentId, projection) : null;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
      return providersEnabled ? queryRoots(projection) : null;
    }

    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) throws FileNotFoundException {
      return providersEnabled ? queryRecentDocuments(rootId, projection) : null;
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
      return providersEnabled ? renameDocument(documentId, displayName) : null;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
      return providersEnabled ? openDocument(documentId, mode, signal) : null;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
      return providersEnabled ? openDocumentThumbnail(documentId, sizeHint, signal) : null;
    }

    @Override
    public Uri canonicalize(Uri uri) {
      return providersEnabled ? canonicalize(uri) : null;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
      return providersEnabled ? createDocument(parentDocumentId, mimeType, displayName) : null;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
      if (providersEnabled) {
          deleteDocument(documentId);
        }
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
      return providersEnabled ? getDocumentType(documentId) : null;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
      return providersEnabled ? isChildDocument(parentDocumentId, documentId) : false;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      return providersEnabled ? call(method, arg, extras) : null;
    }
	}
	
	/**
	 * Like KeyGatedDocumentsProvider it defers attach and create until a key exists. Callers are
	 * checked only when enforcePermissions is set for a contact-directory authority; URIs pass
	 * through AuthorityRewriter.restoreUri before reaching the app, and the static Unwrapped
	 * helpers apply forgeUri first so app-internal calls take the same path.
	 */
	public static abstract class KeyGatedContentProvider extends ContentProvider {
		/** Set once the provider has been added to the delayed list */
		private boolean delayed;
		/**
		 * Set at the end of attachInfo from ManifestInfo.isContactDirectory; while false every
		 * caller is allowed.
		 */
		private boolean enforcePermissions;

		@Override
		public boolean onCreate() 
		{
			boolean rc = false;
			boolean doProviderCreate = true;
			
			// During delayed onCreate, just perform the actual onCreate
			if (runningDelayedOnCreates) 
			{
				rc = onCreate();
			} 
			else 
			{
				if (appContext == null) 
				{
					initialize(getContext());
				}

				synchronized (this) 
				{
					if (!hasValidKey || KeyManager.fetchKey(true) == null) 
					{
						Logger.d(TAG, "No key for AbstractRepProvider.onCreate(), delaying");

						doProviderCreate = false;

						if (!delayed) 
						{
							Logger.d(TAG, "No key for AbstractRepProvider.onCreate(), actually adding to list");
							delayProvider(this);
							delayed = true;
						}
					}
					else 
					{
						selfClearOnce();
						Logger.init(true, appContext);
					}
				}

				if (doProviderCreate) 
				{
					rc = onCreate();
				}
			}

			return rc;
		}

		public static int bulkInsertUnwrapped(KeyGatedContentProvider provider, Uri uri, ContentValues[] initialValues) {
			return provider.bulkInsert(AuthorityRewriter.forgeUri(uri), initialValues);
		}

		@Override
		public int bulkInsert (Uri uri, ContentValues[] initialValues) { 
			// A caller failing the check gets 0 rather than an exception; query is the only
			// operation here that throws.
			if ((!enforcePermissions) || (isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? bulkInsert(AuthorityRewriter.restoreUri(uri), initialValues) : 0;
			} else { // Restricted Access
				return 0; 
			}
		} 
		
		public static Uri insertUnwrapped(KeyGatedContentProvider provider, Uri uri, ContentValues initialValues) {
			return provider.insert(AuthorityRewriter.forgeUri(uri), initialValues);
		}
		
		@Override
		public Uri insert (Uri uri, ContentValues initialValues) { 
			if ((!enforcePermissions) || (isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? insert(AuthorityRewriter.restoreUri(uri), initialValues) : null;
			} else { // Restricted Access
				return null; 
			}
		}
		
		public static int updateUnwrapped(KeyGatedContentProvider provider, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
			return provider.update(AuthorityRewriter.forgeUri(uri), values, selection, selectionArgs);
		} 
		
		@Override
		public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) { 
			if ((!enforcePermissions) || (isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? update(AuthorityRewriter.restoreUri(uri), values, selection, selectionArgs) : 0;
			} else { // Restricted Access
				return 0; 
			}
		}
		
		public static int deleteUnwrapped(KeyGatedContentProvider provider, Uri uri, String selection, String[] selectionArgs) {
			return provider.delete(AuthorityRewriter.forgeUri(uri), selection, selectionArgs);
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) { 
			if ((!enforcePermissions) || (isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? delete(AuthorityRewriter.restoreUri(uri), selection, selectionArgs) : 0;
			} else { // Restricted Access
				return 0; 
			}
		}
		
		public static Cursor queryUnwrapped(KeyGatedContentProvider provider, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
			return provider
				.query(
					AuthorityRewriter.forgeUri(uri),
					projection,
					selection,
					selectionArgs,
					sortOrder);
		}
		
		/**
		 * Calls from this process's own uid always pass. With mustBeSystemProc, uid 1000 passes,
		 * and otherwise a found first package of the uid must carry the system flag; without it
		 * the caller must hold PERMISSION_ACCESS_KEY. Example: uid 10123 of a non-system app with
		 * mustBeSystemProc true gives false.
		 */
		public static boolean isCallerAllowed(Context context, int uid, boolean mustBeSystemProc) {
			
			boolean isAllowed = true;
			
			if (uid != android.os.Process.myUid()) {
				if (mustBeSystemProc) {
					if (uid != 1000) { // not the system uid
						String[] packages = context.getPackageManager().getPackagesForUid(uid);
						if (packages != null && packages.length > 0) {
							try {
								if ((context.getPackageManager().getPackageInfo(packages[0], 0).applicationInfo.flags
										& 1) != 1) { // not ApplicationInfo.FLAG_SYSTEM
									isAllowed = false;
								}
							} catch (PackageManager.NameNotFoundException e) {
								e.getMessage();
							}
						}
					}
				} else if (context.checkCallingPermission(PERMISSION_ACCESS_KEY) != PackageManager.PERMISSION_GRANTED) {
					isAllowed = false;
				}
			}
			return isAllowed;
		}		
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
			
			Cursor c = null; 
			
			// query and getType pass true as mustBeSystemProc when enforcing, so they are limited
			// to the system uid or system apps, while insert, update, delete and file opens check
			// the permission instead.
			if ((!enforcePermissions)  
					|| (isCallerAllowed(getContext(), Binder.getCallingUid(), enforcePermissions))) {
				if (providersEnabled) {
					if(projection != null)
					{
						// Projection entries are interned in place, which changes the caller's
						// array before it reaches the app's query.
						for(int i = 0; i < projection.length; i++)
						{
							if(projection[i] != null)
							{
								projection[i] = projection[i].intern();
							}
						}
					}
					
					c = query(AuthorityRewriter.restoreUri(uri),
						projection,
						selection,
						selectionArgs,
						sortOrder);
				}
			} else {
				throw new SecurityException("Access to provider " + this.getClass() + " is disabled");
			}
			return c;
		}

		public static String getTypeUnwrapped(
			KeyGatedContentProvider provider,
			Uri uri) {
			return provider.getType(AuthorityRewriter.forgeUri(uri));
		}
			
		@Override
		public String getType(Uri uri) { 
			if ((!enforcePermissions) || (isCallerAllowed(getContext(), Binder.getCallingUid(), true)) ) {
				return providersEnabled ? getType(AuthorityRewriter
					.restoreUri(uri)) : null;
			} else { // Restricted Access
				return null; 
			}
			
		}
		
		@Override
		public void attachInfo(Context context, ProviderInfo info) 
		{
			boolean doAttach = true;
			
			if (appContext == null) 
			{
				initialize(context);
			}

			synchronized (this) 
			{
				if (!hasValidKey || KeyManager.fetchKey(true) == null) 
				{
					if (LockSmithWrapper.isMonoBypassEnabled()
							&& "mono.MonoRuntimeProvider".equals(FPReflect.getOriginalName(getClass()))) {
						Logger.d(TAG, "No key for MonoRuntimeProvider.attachInfo(), running anyway");
					} else {
						Logger.d(TAG, "No key for AbstractRepProvider.attachInfo(), delaying");

						doAttach = false;

						if (!delayed) {
							Logger.d(TAG, "No key for AbstractRepProvider.attachInfo(), actually adding to list");
							delayProvider(this);
							delayed = true;
						}
					}
				}
			}

			if (doAttach) {
				attachInfo(context, (ProviderInfo) TransformHelpers.restorePackageItemInfo(info));
			} else {
				super.attachInfo(context, info);
			}
			
			// Computed after the attach from the restored authority string, so the checks apply to
			// every call that follows.
			enforcePermissions = ManifestInfo.isContactDirectory(this.getClass(), TransformHelpers
				.restoreString(info.authority));
			
		}

		/**
		 * Masks the info with TransformHelpers before dispatching, the reverse of the restore in
		 * attachInfo.
		 */
		public static void attachInfoUnwrapped(ContentProvider provider, Context context, ProviderInfo info)
		{
			attachInfoDispatch(provider, context, (ProviderInfo) TransformHelpers.maskPackageItemInfo(info));
		}

		public static AssetFileDescriptor openAssetFileUnwrapped(
			KeyGatedContentProvider provider,
			Uri uri,
			String mode)
		{
			return provider.openAssetFile(AuthorityRewriter.forgeUri(uri), mode);
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode)  
		{ 
			if ((!enforcePermissions) ||  
					(isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? openAssetFile(AuthorityRewriter.restoreUri(uri), mode)  : null;
			} else { // Restricted Access
				return null; 
			}
		}

		public static ParcelFileDescriptor openFileUnwrapped(
			KeyGatedContentProvider provider,
			Uri uri,
			String mode)
		{
			return provider.openFile(AuthorityRewriter.forgeUri(uri), mode);
		}
		
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode)  
		{ 
			if ((!enforcePermissions) ||  
					(isCallerAllowed(getContext(), Binder.getCallingUid(), false)) ) {
				return providersEnabled ? openFile(AuthorityRewriter.restoreUri(uri), mode) : null;

			} else {
				return null; 
			}
		}

		public static Bundle callUnwrapped(KeyGatedContentProvider provider, String method, String string, Bundle bundle) {
			return provider.call(method, string, bundle);
		}
		
		@Override
		public Bundle call(String method, String arg, Bundle extras) 
		{ 
			return providersEnabled ? call(method, arg, extras) : null;
		}
		
		/**
		 * Providers marked LegacyContextMarker get the info as it is; others go through the
		 * masking path.
		 */
		public static void attachInfoCompat(ContentProvider provider, Context context, ProviderInfo info) {
			if(provider instanceof LegacyContextMarker) {
				provider.attachInfo(context, info);
			} else {
				attachInfoUnwrapped(provider, context, info);
			}
		}
		
		/**
		 * ProviderAttachHook implementations receive the call through hookAttachInfo instead of
		 * attachInfo.
		 */
		public static void attachInfoDispatch(ContentProvider provider, Context context, ProviderInfo info) {
			if(provider instanceof ProviderAttachHook) {
				((ProviderAttachHook) provider).hookAttachInfo(context, info);
			} else {
				provider.attachInfo(context, info);
			}
		}
	}	
	
	/**
	 * ContextDelegateHook contexts supply their own package manager; the helpers below follow the
	 * same pattern for services, resolvers, package names and multi-activity starts.
	 */
	public static PackageManager getPackageManagerFor(Context context) {
		return context instanceof ContextDelegateHook
			? ((ContextDelegateHook) context).hookPackageManager()
			: context.getPackageManager();
	}
	
	public static void startActivitiesForward(Context context, Intent[] finalIntents) {
		if(context instanceof ContextDelegateHook) {
			((ContextDelegateHook) context).hookStartActivities(finalIntents);
		} else {
			context.startActivities(finalIntents);
		}
	}
	
	/**
	 * Activities implementing ActivityPackageHook supply the package manager used by the
	 * start-for-result methods.
	 */
	public static PackageManager getActivityPackageManager(Activity activity) {
		return activity instanceof ActivityPackageHook
			? ((ActivityPackageHook) activity).hookPackageManager()
			: activity.getPackageManager();
	}

	public static Object getSystemServiceFor(Context context, String name) {
		Object ret;
		if(context instanceof ContextDelegateHook) {
			ret = ((ContextDelegateHook) context).hookSystemService(name);
		} else {
			ret = context.getSystemService(name);
		}
		return ret;
	}
	
	public static ContentResolver getContentResolverFor(Context context) {
		ContentResolver ret;
		if(context instanceof ContextDelegateHook) {
			ret = ((ContextDelegateHook) context).hookContentResolver();
		} else {
			ret = context.getContentResolver();
		}
		return ret;
	}
	
	public static String getPackageNameFor(Context context) {
		String ret;
		if(context instanceof ContextDelegateHook) {
			ret = ((ContextDelegateHook) context).hookPackageName();
		} else {
			ret = context.getPackageName();
		}
		return ret;
	}
	
	public static void startActivitiesWithOptionsFor(Context context, Intent[] finalIntents, Bundle options) {
		if(context instanceof ContextDelegateHook) {
			((ContextDelegateHook) context).hookStartActivitiesWithOptions(finalIntents, options);
		} else {
			context.startActivities(finalIntents, options);
		}
	}

	/**
	 * LegacyContextMarker contexts bypass the clipboard and download routing of getService; the
	 * Compat start methods below likewise send marked contexts straight to the platform and others
	 * through the resolving methods.
	 */
	public static Object getSystemServiceCompat(Context context, String name) {
		Object obj;
		if (context instanceof LegacyContextMarker) {
			obj = context.getSystemService(name);
		} else {
			obj = getService(context, name);
		}
		return obj;
	}

	public static void startActivityForResultCompat(Activity activity, Intent intent, int requestCode) {
		if(activity instanceof LegacyContextMarker) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			startActivityForResult(activity, intent, requestCode);
		}
	}
	public static void startActivityForResultWithOptionsCompat(Activity activity, Intent intent, int requestCode, Bundle opts) {
		if(activity instanceof LegacyContextMarker) {
			activity.startActivityForResult(intent, requestCode, opts);
		} else {
			startActivityForResultWithOptions(activity, intent, requestCode, opts);
		}
	}

	public static void startActivityCompat(Context context, Intent intent) {
		if(context instanceof LegacyContextMarker) {
			context.startActivity(intent);
		} else {
			startActivity(context, intent);
		}
	}

	public static void startActivityWithOptionsCompat(Context context, Intent intent, Bundle options) {
		if(context instanceof LegacyContextMarker) {
			context.startActivity(intent, options);
		} else {
			startActivityWithOptions(context, intent, options);
		}
	}

	public static void startActivitiesCompat(Context context, Intent[] intents) {
		if(context instanceof LegacyContextMarker) {
			context.startActivities(intents);
		} else {
			startActivities(context, intents);
		}
	}

	public static void startActivitiesWithOptionsCompat(Context context, Intent[] intents, Bundle options) {
		if(context instanceof LegacyContextMarker) {
			context.startActivities(intents, options);
		} else {
			startActivitiesWithOptions(context, intents, options);
		}
	}
}
