/*
 * Application object that, once a key is available, starts the app's services in a fixed order and
 * holds the state they share: the signed-in user, the HTTP proxy, and the discovery and printing
 * managers. onCreate runs initApp, which loads the user, sets certificate validation from the
 * login state, restores pending uploads and registers this object as the crash handler. The user,
 * proxy and last login time feed getRestService and the two session builders, and the proxy is
 * turned off on mobile data. A crash releases the managers, schedules a restart with AlarmManager
 * unless one was scheduled within about ten seconds, and exits.
 */
package com.cymelia.mobileprint.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.text.format.DateFormat;

import com.valmelix.FPIntent;
import com.valmelix.FPIntentFilter;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.datatypes.PrinterSelectionFilter;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.DoneCallback;
import com.cymelia.mobileprint.HomeAct;
import com.cymelia.mobileprint.HttpRequestExecutor;
import com.cymelia.mobileprint.ListItem;
import com.cymelia.mobileprint.PrinterListItem;
import com.cymelia.mobileprint.PushNotificationManager;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.RestServiceProvider;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.UploadListener;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.BaseServiceManager;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.models.user.LoginState;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.printingmanager.PrintingManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import xerox.cloudprint.Proxy;
import xerox.cloudprint.RestService;

public class MobilePrintApplication extends MobileUploadApp implements Thread.UncaughtExceptionHandler, DoneCallback, RestServiceProvider {

    /**
     * Registered in initApp for the notification_cleared action; the same instance is used for the
     * app's whole life.
     */
    private NotificationClearedReceiver notificationClearedReceiver = new NotificationClearedReceiver();

    static {
        // TAG is not declared in this class, so it comes from the superclass; setting it here
        // names this app in every log line written below.
        TAG = "XeroxMobilePrint";
    }

    /**
     * Stores the flag with commit, which writes synchronously, then reads it back to configure
     * HttpRequestExecutor, so the executor matches the saved preference.
     */
    public void setCertValidationEnabled(boolean isEnabled) {
        SharedPreferences permissionPrefs = AppStorage
                .getSharedPreferences(this, getString(R.string.permission_prefs), MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionPrefs.edit();
        if (isEnabled) {
            Logger.d(TAG, "====Enabling cert validation in ProxyClient====");
            editor.putBoolean(getString(R.string.is_cert_validation_enabled), true);
        } else {
            Logger.d(TAG, "----Disabling cert validation in ProxyClient----");
            editor.putBoolean(getString(R.string.is_cert_validation_enabled), false);
        }
        editor.commit();
        HttpRequestExecutor.setCertValidationEnabled(permissionPrefs
                .getBoolean(getString(R.string.is_cert_validation_enabled),
                        true));
    }

    private void initCertValidation() {
        Logger.d(TAG, "Initialize Certificate Validation..");
        SharedPreferences permissionPrefs = AppStorage
                .getSharedPreferences(this, getString(R.string.permission_prefs), MODE_PRIVATE);
        // Three cases. Logged in with no stored flag, as on the first run after an upgrade, stores
        // false. Logged in with a stored flag reuses it. Logged out stores true, so the next login
        // starts with validation on.
        if (AppState.getInstance().getLoginState() == LoginState.LOGGED_IN) {
            if (!permissionPrefs
                    .contains(getString(R.string.is_cert_validation_enabled))) {
                Logger.d(TAG,
                        "First run on upgrade to 3.1.2 where user is already logged in..");
                setCertValidationEnabled(false);
            } else {
                HttpRequestExecutor.setCertValidationEnabled(permissionPrefs
                        .getBoolean(getString(R.string.is_cert_validation_enabled),
                                true));
            }
        } else {
            setCertValidationEnabled(true);
        }
        // init comes after the validation flag has been applied to the executor.
        HttpRequestExecutor.init(this);
    }

    private CloudPrintUser user;

    /**
     * Cached proxy, filled lazily from the proxy file by getProxy and replaced by setProxy.
     */
    private Proxy proxy;

    private Context appContext;

    private PendingIntent restartIntent;
    /**
     * Holds the time of the scheduled restart alarm, one second after the crash, not the crash
     * time itself; -1 means no restart has been scheduled.
     */
    private static long lastCrashTime = -1;

    private DiscoveryManager discoveryManager;

    private PrintingManager printingManager;

    /**
     * Turns upload callbacks into notifications tagged _documents. Progress shows a percent;
     * success and failure show a result notification keyed by job id or by document id.
     */
    private UploadListener uploadListener = new UploadListener() {
        @Override
        public void onProgressUpdated(String localized_file_name, String document_id, Date last_modification_time,
                                      double percent, AppServices.ProgressInfo progressInfo) {
            String s = getString(R.string.SDE_UPLOADING);
            showProgressNotification(localized_file_name, document_id, percent, s, "", "_documents");
        }

        @Override
        public void onUploadSuccessful(Job doc, List<JobPart> pages, AppServices.ProgressInfo progressInfo) {
            String s = getString(R.string.SDE_UPLOAD_SUCCESSFUL);
            showResultNotification(s, doc.getName(), getString(R.string.SDE_DONE), doc.getJobId(), "_documents",
                    MobileUploadApp.RESULT_NOTIFICATION_STYLE, MobileUploadApp.RESULT_NOTIFICATION_EXTRA);
        }

        @Override
        public void onUploadFailed(String localized_file_name, String document_id, Date last_modification_time, AppServices.ProgressInfo progressInfo) {
            String s = getString(R.string.SDE_UPLOAD_FAILED);
            showResultNotification(s, localized_file_name, getString(R.string.SDE_ERROR), document_id, "_documents",
                    MobileUploadApp.RESULT_NOTIFICATION_STYLE, MobileUploadApp.RESULT_NOTIFICATION_EXTRA);
        }
    };

    @Override
    public void onError(Exception ex) {
        // Sends the user to HomeAct with a logout extra. FLAG_ACTIVITY_NEW_TASK is needed because
        // the start comes from the application context, not from an activity.
        Intent intent = new FPIntent(AppStorage.getApplicationContext(this), HomeAct.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logout", true);
        LockSmithWrapper.startActivityCompat(AppStorage.getApplicationContext(this), intent);
    }

    public void setContext(Context context) {
        appContext = context;
    }

    private void initApp() {
        // The superclass onCreate runs here, not in onCreate, so it only happens after the key
        // check has passed.
        super.onCreate();

        // The app must be registered with AppState before initUser and initCertValidation, since
        // the latter reads the login state from AppState.
        AppState.getInstance().setApp((MobilePrintApplication) AppStorage.getApplicationContext(this));
        AppState.getInstance().initUser();
        initCertValidation();

        initUploads();

        initDiscovery();

        initPrinting();

        FPIntent.a(this, notificationClearedReceiver, new FPIntentFilter(getString(R.string.notification_cleared)));

        // From here on, uncaught exceptions go to uncaughtException, which releases services and
        // schedules a restart.
        AppStorage.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) this);

        // Files left in the upload directory from an earlier run go back to restoreUploads; a null
        // listing is skipped.
        if (AppServices.isUploadDirAvailable()) {
            com.valmelix.transformer.wrapper.PathWrapper[] files =
                    new com.valmelix.transformer.wrapper.PathWrapper(AppServices.getUploadDirPath()).listFiles();
            if (files != null)
                AppServices.restoreUploads(Arrays.asList(files));
        }

        // Date and time formats follow the device's locale and its 12/24-hour setting.
        AppServices.setDateFormat(DateFormat.getDateFormat(this));
        AppServices.setTimeFormat(DateFormat.getTimeFormat(this));

        checkDebuggable();
    }

    @Override
    MobilePrintApplication getApp() {
        return this;
    }

    // Turns the debug flag off unless the app is built debuggable.
    private void checkDebuggable() {
        try {
            // Tests the FLAG_DEBUGGABLE bit of the installed package's flags. In a non-debuggable
            // build the bit is clear, the result is zero and debugEnabled is forced off; a
            // debuggable build keeps whatever debugEnabled already holds.
            if ((AppStorage.getPackageInfo(getPackageManager(), AppStorage.getPackageName(this), 0).applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                AppServices.debugEnabled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
    }

    public CloudPrintUser getUserInfo() {
        return user;
    }

    public String getUserName() {
        return new SecurityHelper(this).getUserId();
    }

    /**
     * Unlike setUserQuietly, this records the login time, which restarts the reauthentication
     * window.
     */
    public void setUser(CloudPrintUser user) {
        this.user = user;
        AppState.getInstance().setUser(this.user);
        recordAuthentication();
    }

    public void setUserQuietly(CloudPrintUser user) {
        // A null user is replaced with an empty CloudPrintUser, so getUserInfo no longer returns
        // null and getRestService and the session builders go ahead with it.
        this.user = (user == null) ? new CloudPrintUser() : user;
        AppState.getInstance().setUser(this.user);
    }

    public void recordAuthentication() {
        // Stores epoch milliseconds under last_authentication; apply writes to disk
        // asynchronously.
        SharedPreferences.Editor edit = AppStorage.getSharedPreferences(AppStorage.getApplicationContext(this), "Reach_Preferences", MODE_PRIVATE).edit();
        edit.putLong("last_authentication", new Date().getTime());
        edit.apply();
    }

    public boolean needsReauthentication() {
        long lastAuthentication = AppStorage.getSharedPreferences(AppStorage.getApplicationContext(this), "Reach_Preferences", MODE_PRIVATE)
                .getLong("last_authentication", -1L);
        long now = new Date().getTime();
        // Example: a login 10 minutes ago gives 600000, below the limit, so false; with no stored
        // time the -1 default makes it true.
        return lastAuthentication == -1L || now - lastAuthentication >= 1080000L; // 18 mins
    }

    private Proxy loadProxy() {
        Proxy loaded;
        try {
            // Reads the Proxy that saveProxy serialized into the app's private proxy file; any
            // failure, such as a missing file or a class mismatch, gives null.
            FileInputStream fis = openFileInput("proxy");
            ObjectInputStream in = new ObjectInputStream(fis);
            try {
                loaded = (Proxy) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "LoadProxy: ", e);
            loaded = null;
        }
        return loaded;
    }

    public boolean saveProxy(Proxy proxy) {
        boolean success = false;
        try {
            // Overwrites the private proxy file only; the cached proxy field is left alone, and
            // setProxy is what changes it.
            FileOutputStream fos = openFileOutput("proxy", MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fos);
            out.writeObject(proxy);
            out.close();
            success = true;
        } catch (Exception e) {
            Logger.e(TAG, "StoreProxy: ", e);
        }
        return success;
    }

    public Proxy getProxy() {
        // A failed load leaves proxy null, so the next call reads the file again.
        if (proxy == null) {
            proxy = loadProxy();
        }
        // On mobile data, callers get a new Proxy with the same host and port and false as the
        // third argument. The cached object is not changed, so later calls off mobile data get the
        // stored setting back.
        if (proxy != null && isOnMobileNetwork()) {
            return new Proxy(proxy.getHost(), proxy.getPort(), false);
        }
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public RestService getRestService() {
        // Null when no user is set; otherwise each new RestService gets the user's primary and
        // secondary URLs, the current proxy, the token and whether reauthentication is due.
        return getUserInfo() != null
                ? new RestService(getUserInfo().getPrimaryUrl(), getUserInfo().getSecondaryUrl(), getProxy(),
                        getUserInfo().getTokenId(), needsReauthentication(), AppServices.debugEnabled)
                : null;
    }

    /**
     * Builds a SiteRecord for the service URL with the user's token and the current connection
     * settings; null without a user.
     */
    public ListItem createCloudSession() {
        SiteRecord site = null;
        if (getUserInfo() != null) {
            DeviceInfo2 ds = buildConnection();
            site = new SiteRecord(BaseServiceManager.getServiceUrl(this), ds);
            site.setValue(getUserInfo().getTokenId());
            site.setToken("YOUR_CLIENT_ID");
        }
        return site;
    }

    private boolean isOnMobileNetwork() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) LockSmithWrapper.getSystemServiceCompat(this, Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network counts as not mobile.
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public ListItem createLegacySession() {
        PrinterListItem pi = null;
        // Same null-without-user rule as createCloudSession, but here the primary URL is both the
        // address and the display name, and the token is shown as the subtitle.
        if (getUserInfo() != null) {
            DeviceInfo2 ds = buildConnection();
            pi = new PrinterListItem(getUserInfo().getPrimaryUrl(), ds);
            pi.setDisplayName(getUserInfo().getPrimaryUrl());
            pi.setSubtitle(getUserInfo().getTokenId());
            pi.setSearchTerms("YOUR_CLIENT_ID");
        }
        return pi;
    }

    private DeviceInfo2 buildConnection() {
        // The null check covers the case where no settings come back; on mobile data the proxy is
        // switched off here too, in line with getProxy.
        DeviceInfo2 ds = BaseServiceManager.toProxySettings(getProxy());
        if (isOnMobileNetwork() && ds != null) {
            ds.setUseProxy(false);
        }
        return ds;
    }

    @Override
    void initUploadListener() {
        setUploadListener(uploadListener);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Managers are released first so their bound services are unbound before the process ends.
        releaseUploads();
        releaseDiscovery();
        releasePrinting();

        Logger.e(TAG,"uncaughtException", ex);

        Context context = AppStorage.getApplicationContext(this);

        // schedule a restart unless an earlier restart was scheduled less than 10 seconds ago
        if (lastCrashTime == -1 || System.currentTimeMillis() - lastCrashTime > 10000) {
            // Example: a crash at time t stores t+1000 and sets the alarm for then. A second crash
            // at t+5000 gives 4000, not over 10000, so the pending restart is cancelled instead. A
            // crash at t+12000 gives 11000 and schedules again.
            PendingIntent pendingIntent = getRestartIntent(context);

            AlarmManager mgr = (AlarmManager) LockSmithWrapper.getSystemServiceCompat(this, Context.ALARM_SERVICE);
            // Because the stored value is the alarm time, the ten-second window counts from one
            // second after the crash.
            lastCrashTime = System.currentTimeMillis() + 1000;
            mgr.set(AlarmManager.RTC, lastCrashTime, pendingIntent);
        } else {
            AlarmManager mgr = (AlarmManager) LockSmithWrapper.getSystemServiceCompat(this, Context.ALARM_SERVICE);
            mgr.cancel(getRestartIntent(context));
        }

        Logger.exit(2);
    }

    private PendingIntent getRestartIntent(Context context) {
        if (restartIntent == null) {
            Intent intent = new FPIntent(context, HomeAct.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Built once and cached; CLEAR_TOP with SINGLE_TOP brings an existing HomeAct to the
            // front instead of stacking a new one.
            restartIntent = FPIntent.a(context, 0, intent, 0);
        }

        return (restartIntent);
    }

    public String buildIdentifier() {
        SecurityHelper securityHelper = new SecurityHelper(this);
        // Layout: device id, '$', push registration id, '%', client id; for example d1$r1%c1.
        return new StringBuffer(securityHelper.getDeviceId()).append('$')
                .append(PushNotificationManager.getRegistrationId(this)).append('%')
                .append(securityHelper.getClientId()).toString();
    }

    private void initDiscovery() {
        // A failed construction is logged and leaves discoveryManager null, so getDiscoveryManager
        // tries again.
        try {
            if (discoveryManager == null)
                discoveryManager = new DiscoveryManager(AppStorage.getApplicationContext(this),
                        new PrinterSelectionFilter(PrinterSelectionFilter.DeviceVendor.Xerox));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void releaseDiscovery() {
        // Unbinds only if the manager was created.
        if (discoveryManager != null)
            discoveryManager.UnbindService(AppStorage.getApplicationContext(this));
    }

    public DiscoveryManager getDiscoveryManager() {
        if (discoveryManager == null)
            initDiscovery();
        return discoveryManager;
    }

    private void initPrinting() {
        try {
            if (printingManager == null)
                printingManager = new PrintingManager(AppStorage.getApplicationContext(this));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private void releasePrinting() {
        if (printingManager != null)
            printingManager.UnbindService(AppStorage.getApplicationContext(this));
    }

    /**
     * Unlike getDiscoveryManager this does not retry, so it returns null if initPrinting failed.
     */
    public PrintingManager getPrintingManager() {
        return (printingManager);
    }

    private void superAttachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    private void superOnConfigurationChanged(Configuration c){
        super.onConfigurationChanged(c);
    }

    private void superOnTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // MultiDex.install runs as soon as the base context exists, before onCreate, so classes in
        // secondary dex files can be loaded on platforms without native multidex.
        super.attachBaseContext(context);

        MultiDex.install(context);
    }

    @Override
    public void onConfigurationChanged(Configuration c){
        // Configuration changes are dropped, not passed to the superclass, until onCreate has
        // finished initApp.
        if(!LockSmithWrapper.applicationCreated) {
            Logger.e("LockSmithWrapper","App not initialized yet. So suppressing onConfigurationChanged");
            return;
        }

        superOnConfigurationChanged(c);
    }

    @Override
    public void onCreate() {
        // Only the first call registers this object and initializes the wrapper with the
        // application context.
        if (LockSmithWrapper.application == null) {
            LockSmithWrapper.application = this;
            LockSmithWrapper.initialize(this.getApplicationContext());
        }

        // initApp runs only with a valid key that can also be fetched. applicationCreated is set
        // after it, so onConfigurationChanged stays suppressed until setup ends. If no key is
        // fetched, only the superclass onCreate runs.
        if (LockSmithWrapper.hasValidKey) {
            if (com.valmelix.locksmith.LockSmithHelper.KeyManager.fetchKey(true) != null) {
                Logger.d("LockSmithWrapper", "We have a key!");
                LockSmithWrapper.selfClearOnce();
                Logger.init(true, LockSmithWrapper.appContext);
                LockSmithWrapper.runDelayedOnCreates();
                HttpTunnel.refreshConfig();
                com.valmelix.locksmith.AppConfigCache.refresh();
                initApp();
                LockSmithWrapper.applicationCreated = true;
            } else {
                Logger.d("LockSmithWrapper", "No key for FPApplication.onCreate()");
                super.onCreate();
            }
        }
    }

    @Override
    public void onTerminate() {
        try {
            // finally shuts the wrapper down even if the superclass throws.
            superOnTerminate();
        } finally {
            LockSmithWrapper.shutdown();
        }
    }
}
